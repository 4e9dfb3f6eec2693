package ru.velvolor.youtubeblack

import androidx.compose.runtime.MutableState

private class DeleteCollection(
    private val collection: PrnCollection,
    private val collectionDeleteState: MutableState<PrnCollection?>,
    private val collectionErrorState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Only marks the collection as pending deletion; nothing is deleted here.
        collectionDeleteState.value = collection
        collectionErrorState.value = ""
    }
}
