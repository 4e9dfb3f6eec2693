/*
 * Click handler that starts editing a collection: it clears the picker keys, puts the collection's
 * id and name in the edit state, and clears any error.
 */
package ru.velvolor.youtubeblack

import androidx.compose.runtime.MutableState

private class ResetCollectionEdit(
    private val collection: PrnCollection,
    private val collectionPickerKeysState: MutableState<Set<String>>,
    private val collectionEditState: MutableState<Pair<String, String>?>,
    private val collectionErrorState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        collectionPickerKeysState.value = emptySet()
        collectionEditState.value = collection.id to collection.name
        collectionErrorState.value = ""
    }
}
