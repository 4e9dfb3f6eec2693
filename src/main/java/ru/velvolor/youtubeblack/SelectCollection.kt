/*
 * Click handler that switches to the given collection by id and clears the selected keys, so no
 * selection carries over.
 */
package ru.velvolor.youtubeblack

import androidx.compose.runtime.MutableState

private class SelectCollection(
    private val collection: PrnCollection,
    private val collectionIdState: MutableState<String?>,
    private val selectedKeysState: MutableState<List<String>>,
) : () -> Unit {
    override fun invoke() {
        collectionIdState.value = collection.id
        selectedKeysState.value = emptyList()
    }
}
