/*
 * Removing a collection takes two steps. Invoking DeleteCollection stores the chosen collection as
 * pending and clears the error text. deleteCollection then deletes it through the repository and
 * clears that pending state; working is reset on every exit.
 */
package ru.velvolor.youtubeblack

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

suspend fun deleteCollection(
    repository: LibraryCollectionsRepository,
    target: PrnCollection,
    identity: PrnCollectionsIdentity,
    collectionId: MutableState<String?>,
    collectionDelete: MutableState<PrnCollection?>,
    prn: Boolean,
    error: MutableState<String>,
    working: MutableState<Boolean>,
) {
    try {
        repository.delete(target.id, identity)
        // Clears the selected id only when it pointed at the deleted collection.
        if (collectionId.value == target.id) collectionId.value = null
        collectionDelete.value = null
    } catch (e: CancellationException) {
        // Rethrowing lets coroutine cancellation propagate instead of showing it as an error
        // message.
        throw e
    } catch (e: Exception) { error.value = collectionErrorText(prn, e) } finally { working.value = false }
}

private class DeleteCollection(
    private val collection: PrnCollection,
    private val collectionDeleteState: MutableState<PrnCollection?>,
    private val collectionErrorState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        collectionDeleteState.value = collection
        collectionErrorState.value = ""
    }
}
