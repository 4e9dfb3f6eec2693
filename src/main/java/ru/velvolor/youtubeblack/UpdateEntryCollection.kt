package ru.velvolor.youtubeblack

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

private class UpdateEntryCollection(
    private val collectionId: MutableState<String?>,
    private val entryCollectionKey: String,
    private val libraryScope: CoroutineScope,
    private val collectionWorking: MutableState<Boolean>,
    private val collections: LibraryCollectionsRepository,
    private val owner: String?,
    private val accountChange: State<Long?>,
    private val collectionError: MutableState<String?>,
    private val prn: Boolean,
    private val validation: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // A null collection id skips the update entirely. Once an id is chosen, only this entry's
        // key is updated, passed as a one-element set.
        collectionId.value?.let {
                updateCollection(libraryScope, collectionWorking, collections, owner, accountChange,
                    collectionError, prn, validation, it, keys = setOf(entryCollectionKey))
            }
    }
}
