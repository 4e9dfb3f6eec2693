package ru.velvolor.youtubeblack

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Grid tile of one PRN collection: open, edit, and delete only while empty. */
@Composable
fun PrnCollectionCard(
    collection: PrnCollection,
    collectionState: PrnCollectionsState,
    collectionId: MutableState<String?>,
    selectedKeys: MutableState<List<String>>,
    collectionPickerKeys: MutableState<Set<String>>,
    collectionEdit: MutableState<Pair<String?, String>?>,
    collectionError: MutableState<String>,
    collectionDelete: MutableState<PrnCollection?>,
    collectionWorking: MutableState<Boolean>,
) {
    // The tile counts as busy while either the local flag or the shared state is mutating.
    val working = collectionWorking.value || collectionState.mutating
    // Each callback is rebuilt only when a state it captures or the collection instance
    // changes.
    val onSelect = remember(collectionId, collection, selectedKeys) {
        {
            collectionId.value = collection.id
            // Opening a collection clears the selected keys.
            selectedKeys.value = emptyList()
        }
    }

    val onEdit = remember(collectionPickerKeys, collectionEdit, collection, collectionError) {
        {
            // Editing is refused while any videos are picked; an error is shown instead.
            if (collectionPickerKeys.value.isEmpty()) {
                collectionEdit.value = collection.id to collection.name
            } else {
                collectionError.value = "Отмените выбор роликов, чтобы изменить коллекцию"
            }
        }
    }

    val onDelete = remember(collectionDelete, collection, collectionError) {
        {
            // Only an empty collection may be deleted; otherwise an error is set.
            if (collection.items.isEmpty()) {
                collectionDelete.value = collection
            } else {
                collectionError.value = "Коллекция не пуста"
            }
        }
    }

    PrnCollectionTile(collection, working, onSelect, onEdit, onDelete)
}
