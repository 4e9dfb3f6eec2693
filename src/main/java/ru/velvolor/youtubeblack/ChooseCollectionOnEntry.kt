/*
 * A no-argument callback that opens the collection picker for one entry key. It hands the shared
 * picker-key, picker-visibility and error states to chooseCollection.
 */
package ru.velvolor.youtubeblack

import androidx.compose.runtime.MutableState

private class ChooseCollectionOnEntry(
    private val entryCollectionKey: String,
    private val collectionState: PrnCollectionsState,
    private val collectionPickerKeys: MutableState<Set<String>>,
    private val collectionPicker: MutableState<Boolean>,
    private val collectionError: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Only this entry's key is passed, as a one-element set.
        chooseCollection(collectionState, collectionPickerKeys, collectionPicker, collectionError,
                    setOf(entryCollectionKey))
    }
}
