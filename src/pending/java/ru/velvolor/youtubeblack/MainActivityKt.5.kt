/*
 * Supplies the library screen's menu and toolbar pieces: small click handlers, icon composables
 * and the dropdown content of LibraryActionMenu. All state is owned by the caller and passed in as
 * MutableState holders, so handlers change the screen only by writing those values, and
 * composables that read them recompose. Most handlers trigger selection haptics before or after
 * their state change. LibraryActionMenu chooses which items to show from selection, collection,
 * source and download state, and passes each click, with menuOpen, to a separate handler.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/**
 * Empties the selection first, then gives haptic feedback; any selection list type works because
 * only an empty list is written.
 */
private fun <T> clearSelection(haptics: UiHaptics, selectedIds: MutableState<List<T>>) {
    selectedIds.value = emptyList()
    haptics.selection()
}

/**
 * Only reorders arguments for chooseCollection, moving the chosen set to the end.
 */
private fun onCollectionChosen(selection: Set<String>, collections: PrnCollectionsState, collectionState: MutableState<*>, pickerState: MutableState<*>, selectionState: MutableState<*>) {
    chooseCollection(collections, collectionState, pickerState, selectionState, selection)
}

/**
 * The query is cleared before the new items are set, so the shown collection starts with no search
 * text left over.
 */
private fun <T> showCollectionItems(haptics: UiHaptics, items: List<T>, searchQuery: MutableState<String>, collectionItems: MutableState<List<T>>) {
    haptics.selection()
    searchQuery.value = ""
    collectionItems.value = items
}

@Composable
internal fun DeleteSelectedIcon(scheme: ColorScheme) {
    Symbol(Glyph.Delete, "Удалить выбранное", tint = scheme.error)
}

private fun toggleSearch(haptics: UiHaptics, searchOpen: MutableState<Boolean>, searchText: MutableState<String>) {
    haptics.selection()
    searchOpen.value = !searchOpen.value
    // Closing the search also clears the typed text
    if (!searchOpen.value) {
        searchText.value = ""
    }
}

/**
 * Icon and accessibility label both follow searchOpen, so an open search shows a close glyph and a
 * closed one shows the search glyph.
 */
@Composable
private fun SearchToggleIcon(searchOpen: MutableState<Boolean>) {
    Symbol(
        if (searchOpen.value) Glyph.Close else Glyph.Search,
        if (searchOpen.value) "Закрыть поиск" else "Поиск",
    )
}

private fun showCommentExports(haptics: UiHaptics) {
    haptics.selection()
    CommentVideoExports.show()
}

/**
 * Opening gives haptic feedback, but closeDialog below only resets the flag.
 */
private fun openDialog(haptics: UiHaptics, dialogOpen: MutableState<Boolean>) {
    haptics.selection()
    dialogOpen.value = true
}

private fun closeDialog(dialogOpen: MutableState<Boolean>) {
    dialogOpen.value = false
}

// Items of the library screen's expressive menu
@Composable
private fun ColumnScope.LibraryActionMenu(
    selectionMode: Boolean,
    hasSelection: Boolean,
    isPrn: Boolean,
    selectedIds: List<String>,
    prnTab: MutableIntState,
    openedCollection: MutableState<LibraryCollectionPickerItem?>,
    removing: MutableState<Boolean>,
    repository: LibraryCollectionsRepository,
    sourceId: String?,
    collections: State<*>,
    pendingRemoval: MutableState<*>,
    scope: CoroutineScope,
    statusMessage: MutableState<*>,
    haptics: UiHaptics,
    loading: Boolean,
    syncJob: MutableState<*>,
    syncStatus: MutableState<*>,
    viewOption: MutableState<Boolean>,
    hideDownloads: Boolean,
    downloads: List<DownloadState>,
    context: Context,
    menuOpen: MutableState<Boolean>,
    undoState: MutableState<*>,
    currentCollection: State<LibraryCollectionPickerItem>,
    syncing: MutableState<Boolean>,
) {
    // Because && binds tighter than ||, this reads as opened collection OR (isPrn and tab 1); for
    // example, isPrn with tab 1 and no opened collection still shows the item. The item is
    // disabled while a removal runs.
    if (selectionMode && hasSelection && (openedCollection.value != null || isPrn && prnTab.intValue == 1)) {
        DropdownMenuItem(
            text = { RemoveSelectedText(isPrn, prnTab) },
            onClick = {
                removeSelectedFromCollection(selectedIds, isPrn, menuOpen, sourceId, prnTab, openedCollection, statusMessage, scope, removing, repository, collections, pendingRemoval, undoState)
            },
            leadingIcon = {},
            enabled = !removing.value,
        )
    }
    // Shown only when the current collection has an id and belongs to the same side (isPrn) as
    // this screen.
    if (currentCollection.value.id.isNotEmpty() && currentCollection.value.isPrn == isPrn) {
        DropdownMenuItem(
            text = {},
            onClick = { onCurrentCollectionClick(haptics, menuOpen) },
            leadingIcon = {},
        )
    }
    // Needs a source id; disabled while loading or while a sync is already running, so a second
    // sync cannot start from here.
    if (sourceId != null) {
        DropdownMenuItem(
            text = {},
            onClick = {
                onSourceClick(menuOpen, loading, haptics, scope, syncing, syncJob, syncStatus, sourceId, isPrn, selectionMode, repository)
            },
            leadingIcon = {},
            enabled = !loading && !syncing.value,
        )
    }
    DropdownMenuItem(
        text = {},
        onClick = { onFirstViewOptionClick(haptics, viewOption, menuOpen) },
        trailingIcon = { FirstViewOptionMark(viewOption) },
    )
    DropdownMenuItem(
        text = {},
        onClick = { onSecondViewOptionClick(haptics, viewOption, menuOpen) },
        trailingIcon = { SecondViewOptionMark(viewOption) },
    )
    // An empty download list hides the whole section, divider included.
    if (!hideDownloads && downloads.isNotEmpty()) {
        PencilDivider()
        val anyActive = downloads.any { it.busy || it.queued }
        DropdownMenuItem(
            text = {},
            onClick = { onActiveDownloadsClick(haptics, context, isPrn, menuOpen) },
            leadingIcon = {},
            enabled = anyActive,
        )
        // Active and idle are complements per download, so one busy and one idle item enables both
        // entries.
        val anyIdle = downloads.any { !it.busy && !it.queued }
        DropdownMenuItem(
            text = {},
            onClick = { onIdleDownloadsClick(haptics, context, isPrn, menuOpen) },
            leadingIcon = {},
            enabled = anyIdle,
        )
    }
}

/**
 * Uses the same isPrn and tab 1 test as the menu condition, naming favourites there and the
 * collection otherwise.
 */
@Composable
private fun RemoveSelectedText(isPrn: Boolean, prnTab: MutableIntState) {
    Text(
        if (isPrn && prnTab.intValue == 1) "Убрать выбранное из избранного"
        else "Убрать выбранное из подборки"
    )
}
