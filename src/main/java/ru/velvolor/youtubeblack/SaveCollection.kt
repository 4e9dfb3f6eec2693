/*
 * Creates a collection when id is null and renames it otherwise. If items were picked, they are
 * added and the picker closes. A new collection with nothing picked is opened instead. Errors
 * become text in error, cancellation is rethrown, and working is reset on every exit.
 */
package ru.velvolor.youtubeblack

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

suspend fun saveCollection(
    id: String?,
    repository: LibraryCollectionsRepository,
    name: String,
    identity: PrnCollectionsIdentity,
    pickerKeys: MutableState<Set<String>>,
    edit: MutableState<Pair<String?, String>?>,
    picker: MutableState<Boolean>,
    validation: MutableState<String>,
    view: MutableIntState,
    collectionId: MutableState<String?>,
    prn: Boolean,
    error: MutableState<String>,
    working: MutableState<Boolean>,
) {
    try {
        val snapshot = if (id == null) repository.create(name, identity) else repository.rename(id, name, identity)
        // A new collection has no id to match yet, so it is found by name after passing the name
        // through prnCollectionName.
        val collection = snapshot.collections.firstOrNull { it.id == id || (id == null && it.name == prnCollectionName(name)) }
        if (pickerKeys.value.isNotEmpty() && collection != null) {
            if (id == null) edit.value = collection.id to collection.name
            repository.items(collection.id, pickerKeys.value, expected = identity)
            pickerKeys.value = emptySet(); picker.value = false; validation.value = "Добавлено в подборку"
        } else if (id == null && collection != null) {
            view.intValue = 2
            collectionId.value = collection.id
        }
        // Reached only if no step above threw, so a failure leaves edit unchanged.
        edit.value = null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) { error.value = collectionErrorText(prn, e) } finally { working.value = false }
}
