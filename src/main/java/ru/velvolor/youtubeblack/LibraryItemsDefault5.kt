package ru.velvolor.youtubeblack

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.cache

class LibraryItemsDefault5(
    private val items: List<Any>,
    private val collectionState: PrnCollectionsState,
    private val collectionId: MutableState<Long?>,
    private val selectedKeys: MutableState<Set<String>>,
    private val collectionPickerKeys: MutableState<Set<String>>,
    private val collectionEdit: MutableState<PrnCollection?>,
    private val collectionError: MutableState<String?>,
    private val collectionDelete: MutableState<PrnCollection?>,
    private val collectionWorking: MutableState<Boolean>,
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyGridItemScope, index: Int, composer: Composer, changed: Int) {
        // Skip the item when neither the scope nor the index changed.
        var dirty = changed
        // With no caller state for scope (bits 6 clear), ask the composer: 4 means changed, 2
        // unchanged.
        if ((changed and 6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Masked value 146 means both parameters reported unchanged, so the body may be skipped.
        if (!composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            composer.skipToGroupEnd()
            return
        }
        // Every item here must be a PrnCollection; any other type throws.
        val collection = items[index] as PrnCollection
        composer.startReplaceGroup(335836406)
        // The tile counts as busy while either the local flag or the shared state is mutating.
        val working = collectionWorking.value || collectionState.mutating
        // Each callback is rebuilt only when a state it captures or the collection instance
        // changes.
        val onSelect =
            composer.cache(
                composer.changed(collectionId) or composer.changedInstance(collection) or
                    composer.changed(selectedKeys),
            ) {
                {
                    collectionId.value = collection.id
                    // Opening a collection clears the selected keys.
                    selectedKeys.value = emptySet()
                }
            }

        val onEdit =
            composer.cache(
                composer.changed(collectionPickerKeys) or composer.changed(collectionEdit) or
                    composer.changedInstance(collection) or composer.changed(collectionError),
            ) {
                {
                    // Editing is refused while any videos are picked; an error is shown instead.
                    if (collectionPickerKeys.value.isEmpty()) {
                        collectionEdit.value = collection
                    } else {
                        collectionError.value = "Отмените выбор роликов, чтобы изменить коллекцию"
                    }
                }
            }

        val onDelete =
            composer.cache(
                composer.changed(collectionDelete) or composer.changedInstance(collection) or
                    composer.changed(collectionError),
            ) {
                {
                    // Only a collection with zero downloads may be deleted; otherwise an error is
                    // set.
                    if (collection.downloadCount == 0) {
                        collectionDelete.value = collection
                    } else {
                        collectionError.value = "Коллекция не пуста"
                    }
                }
            }

        PrnCollectionTile(collection, working, onSelect, onEdit, onDelete, composer, 0)
        composer.endReplaceGroup()
    }
}
