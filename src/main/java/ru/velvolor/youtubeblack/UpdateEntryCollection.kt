/*
 * A no-argument callback that adds this entry's key to the currently chosen collection through
 * updateCollection. It forwards the repository, the owner, the account-change state and the
 * working, error and validation states.
 */
package ru.velvolor.youtubeblack

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/**
 * Изменить состав выбранной коллекции для ключа этой записи; без выбранной коллекции
 * ничего не делает.
 */
private class UpdateEntryCollection(
    private val collectionIdState: MutableState<String?>,
    private val entryCollectionKey: String,
    private val libraryScope: CoroutineScope,
    private val collectionWorkingState: MutableState<Boolean>,
    private val collections: LibraryCollectionsRepository,
    private val owner: String,
    private val accountChangeState: State<Long>,
    private val collectionErrorState: MutableState<String>,
    private val prn: Boolean,
    private val validationState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The collection id is read each time the callback runs rather than when it is built. A
        // choice made later in collectionIdState is therefore the one used.
        val collectionId = collectionIdState.value
            ?: return
        val key = entryCollectionKey
        updateCollection(
            libraryScope,
            collectionWorkingState,
            collections,
            owner,
            accountChangeState,
            collectionErrorState,
            prn,
            validationState,
            collectionId,
            addKeys = setOf(key),
        )
    }
}
