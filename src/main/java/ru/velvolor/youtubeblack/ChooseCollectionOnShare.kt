/*
 * A no-argument callback that opens the collection picker for one entry key. It passes the shared
 * picker-key, picker-visibility and error states to chooseCollection.
 */
package ru.velvolor.youtubeblack

import androidx.compose.runtime.MutableState

private class ChooseCollectionOnShare(
    private val entryCollectionKey: String,
    private val collectionState: PrnCollectionsState,
    private val collectionPickerKeys: MutableState<Set<String>>,
    private val collectionPicker: MutableState<Boolean>,
    private val collectionError: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The key set always holds just this entry's key.
        chooseCollection(collectionState, collectionPickerKeys, collectionPicker, collectionError,
                    setOf(entryCollectionKey))
    }
}
