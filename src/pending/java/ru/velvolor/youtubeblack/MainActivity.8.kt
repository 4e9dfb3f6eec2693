/*
 * Draws the header cell of the library grid as one column: a title row, a divider, collection
 * navigation, notices, filters and a status banner. The state arrives as hoisted State and
 * MutableState holders, read through small accessor helpers, and clicks go to handler functions
 * that receive those holders, so the header keeps no state of its own. selectionMode switches the
 * title row between a selection toolbar (close, count, collect, delete) and the normal one (title,
 * removal-mode toggle, server-job refresh). The overflow menu and the status banner get the same
 * coroutine scope and repository as the collections header.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

// Header item of the library grid: title row with selection and menu actions, collection
// navigation, hints, filters and the status message.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun LazyGridItemScope.LibraryHeaderItem(
    collectionsEnabled: Boolean,
    collection: PrnCollection,
    collectionsState: PrnCollectionsState,
    collectionLevelState: MutableIntState,
    collectionNavigationState: MutableState<Any?>,
    selectedEntriesState: MutableState<Any?>,
    pendingCollectionKeysState: MutableState<Any?>,
    collectionDialogState: MutableState<Any?>,
    collectionPickerState: MutableState<Any?>,
    scope: CoroutineScope,
    repository: LibraryCollectionsRepository,
    isPrn: Boolean,
    ownerId: String?,
    searchActive: Boolean,
    unavailableCount: Int,
    totalCount: Int,
    scheme: ColorScheme,
    isFavorites: Boolean,
    selectionMode: Boolean,
    suppressLoginPrompt: Boolean,
    downloads: List<DownloadState>,
    isMusic: Boolean,
    locationFilterState: MutableState<Int>,
    haptics: UiHaptics,
    entries: List<LibraryEntry>,
    collectionConfirmState: MutableState<Any?>,
    removalModeState: MutableState<Boolean>,
    removalSelectionState: MutableState<Any?>,
    collectionsBusyState: MutableState<Boolean>,
    removalProgressState: State<Any?>,
    syncProgressState: State<Any?>,
    cacheProgressState: State<Any?>,
    scopePickerVisibleState: MutableState<Boolean>,
    serverJobState: State<Any?>,
    pendingDeleteEntriesState: MutableState<Any?>,
    pendingDeleteScopeState: MutableState<Any?>,
    menuExpandedState: MutableState<Boolean>,
    collectionActionState: MutableState<Any?>,
    serverBusy: Boolean,
    cacheBrowserTargetState: MutableState<Any?>,
    statusMessageState: MutableState<String>,
    serverUserIdState: MutableState<Any?>,
    context: Context,
    downloadTargetState: MutableState<Any?>,
    keyboardVisible: Boolean,
    controller: SoftwareKeyboardController?,
    loginDialogState: MutableState<Any?>,
    loginTargetState: MutableState<Any?>,
    favoriteModeState: MutableState<Any?>,
    collectionsLoadState: State<Any?>,
) {
    // Sections are emitted top to bottom, so their order here is their order on screen.
    Column {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (selectionMode) {
                // The handler gets the selection holder itself, so it can clear the selection.
                IconButton(onClick = { onClearSelectionClick(haptics, selectedEntriesState) }) {
                    Icon(Icons.Default.Close, contentDescription = null)
                }
            }
            if (selectionMode) {
                // The count uses the whole stored selection, not only entries in the current list,
                // while collect and delete use only visible ones. If 3 entries are selected and 1
                // is not in entries, this shows 3 but delete acts on 2.
                Text(
                    "Выбрано: ${librarySelectedEntries(selectedEntriesState).size}",
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleLarge
                )
            } else {
                // The title is picked by priority: isPrn beats isFavorites, which beats isMusic.
                // With isFavorites and isMusic both true the title is "Избранное". weight(1f) lets
                // the title take the free width and pushes the buttons to the end.
                PencilPageTitle(
                    if (isPrn) "porn" else if (isFavorites) "Избранное" else if (isMusic) "Музыка" else "Видео",
                    Modifier.weight(1f)
                )
            }
            // The collect button exists only when collections are enabled and a selection is
            // active.
            if (collectionsEnabled && selectionMode) {
                // mapNotNull drops entries without a collection key, and toSet merges entries that
                // share a key, so two entries with one key count once. The set is built from the
                // selected visible entries only. In porn mode, entries without a key
                // are simply left out.
                val selected = librarySelectedEntries(selectedEntriesState)
                // Filtering entries instead of iterating the selection keeps the list order and
                // drops selected items that are not in the current list.
                val selectedVisible = entries.filter { entry -> entry in selected }
                val selectedKeys = selectedVisible.mapNotNull { entry -> collectionKey(isPrn, ownerId, entry) }.toSet()
                // Outside porn mode every selected entry needs a collection key
                val canCollect = collectionsState.loaded &&
                    !libraryCollectionsBusy(collectionsBusyState) &&
                    selectedKeys.isNotEmpty() &&
                    (isPrn || selectedVisible.all { entry -> collectionKey(isPrn, ownerId, entry) != null })
                // The button stays on screen but is disabled when canCollect is false, for example
                // while collections are still loading. The click passes the key set computed in
                // this composition.
                IconButton(
                    onClick = {
                        onCollectSelectedClick(
                            selectedKeys,
                            collectionsState,
                            pendingCollectionKeysState,
                            collectionConfirmState,
                            collectionPickerState
                        )
                    },
                    enabled = canCollect
                ) {
                    Icon(Icons.Default.Add, contentDescription = null)
                }
            }
            if (selectionMode) {
                // Delete is blocked while a removal, sync, cache or server job reports busy, or
                // while the scope picker is shown. Any one of these five conditions disables it.
                val canDelete = !libraryRemovalProgress(removalProgressState).busy &&
                    !librarySyncProgress(syncProgressState).busy &&
                    !libraryCacheProgress(cacheProgressState).busy &&
                    !libraryScopePickerVisible(scopePickerVisibleState) &&
                    !libraryServerJob(serverJobState).busy
                // The click reads the selection again instead of reusing the set from composition.
                // It passes only the visible selected entries, together with the pending-delete
                // entry and scope holders.
                IconButton(
                    onClick = {
                        val selected = librarySelectedEntries(selectedEntriesState)
                        onDeleteSelectedClick(haptics, entries.filter { entry -> entry in selected }, pendingDeleteEntriesState, pendingDeleteScopeState)
                    },
                    enabled = canDelete
                ) {
                    DeleteSelectedIcon(scheme)
                }
            } else {
                // Outside selection mode the same slot toggles removal mode. The icon reads
                // removalModeState, so it follows the current mode.
                IconButton(onClick = { onRemovalModeClick(haptics, removalModeState, removalSelectionState) }) {
                    RemovalModeIcon(removalModeState)
                }
            }
            // Refresh shows only when a server job is busy and its isPrn flag matches this page. A
            // job started in porn mode therefore does not appear on the normal pages, and the
            // reverse holds too.
            if (!selectionMode && libraryServerJob(serverJobState).busy && libraryServerJob(serverJobState).isPrn == isPrn) {
                IconButton(onClick = { onServerJobClick(haptics) }) {
                    Icon(Icons.Default.Refresh, contentDescription = null)
                }
            }
            // The Box gives the menu an anchor at the overflow button.
            Box {
                IconButton(onClick = { onMenuOpenClick(haptics, menuExpandedState) }) {
                    Icon(Icons.Default.MoreVert, contentDescription = null)
                }
                // Whether the menu is open comes from menuExpandedState. The open and dismiss
                // handlers write that holder.
                ExpressiveMenu(libraryMenuExpanded(menuExpandedState), { onMenuDismiss(menuExpandedState) }) {
                    // The menu content gets many of the same holders as the header buttons, so
                    // actions taken from the menu and from the buttons work on shared selection,
                    // collection and job state.
                    LibraryMenuContent(
                        collectionsEnabled,
                        selectionMode,
                        isPrn,
                        entries,
                        collectionLevelState,
                        collectionNavigationState,
                        collectionsBusyState,
                        repository,
                        ownerId,
                        collectionActionState,
                        collectionPickerState,
                        scope,
                        selectedEntriesState,
                        haptics,
                        serverBusy,
                        cacheBrowserTargetState,
                        statusMessageState,
                        serverUserIdState,
                        isFavorites,
                        downloads,
                        context,
                        menuExpandedState,
                        downloadTargetState,
                        serverJobState,
                        scopePickerVisibleState
                    )
                }
            }
        }
        // The bottom padding separates the title row from the sections below.
        PencilDivider(Modifier.padding(bottom = 4.dp))
        if (collectionsEnabled) {
            // The level-change and back handlers also receive the selection holder. The last
            // argument only says whether an owner id is known.
            PrnCollectionsHeader(
                libraryCollectionLevel(collectionLevelState),
                collection,
                collectionsState,
                { level -> onCollectionLevelChange(collectionLevelState, collectionNavigationState, selectedEntriesState, level) },
                { onCollectionBack(collectionNavigationState, selectedEntriesState) },
                { onCollectionCreate(pendingCollectionKeysState, collectionDialogState, collectionPickerState) },
                { onCollectionsRetry(scope, repository) },
                isPrn,
                ownerId != null
            )
        }
        // The hint needs all of these: collections enabled, no active search, a nested level above
        // 0, and non-zero unavailable and total counts. At level 1 with 2 of 10 unavailable it
        // reads 2. At level 0 it is hidden.
        if (collectionsEnabled && !searchActive && libraryCollectionLevel(collectionLevelState) > 0 && unavailableCount > 0 && totalCount > 0) {
            Text(
                "Пока недоступно элементов: $unavailableCount",
                modifier = Modifier.padding(vertical = 6.dp),
                color = scheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // The login notice needs at least one download flagged youtubeLoginRequired. An empty
        // download list gives false, and so do favorites, selection mode or a suppressed prompt.
        val youtubeLoginRequired = !isFavorites && !selectionMode && !suppressLoginPrompt &&
            downloads.any { download -> download.youtubeLoginRequired }
        // AnimatedVisibility animates the notice in and out when the condition flips, instead of
        // letting the layout jump.
        AnimatedVisibility(youtubeLoginRequired) {
            YoutubeLoginNotice(
                keyboardVisible,
                haptics,
                controller,
                downloads,
                context,
                loginDialogState,
                loginTargetState
            )
        }
        // Favorites show mode chips in place of the location filters. FlowRow wraps the chips onto
        // new lines when they do not fit.
        if (isFavorites) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FavoriteModeChips(favoriteModeState, haptics)
            }
        }
        // Location filters are hidden on favorites and during search. The callback writes the
        // chosen filter back into locationFilterState.
        if (!isFavorites && !searchActive) {
            LibraryLocationFilters(
                libraryLocationFilter(locationFilterState),
                ownerId != null,
                isMusic,
                { filter -> onLocationFilterChange(locationFilterState, filter) }
            )
        }
        // Fall back to the collections load error of the current owner
        val statusMessage = libraryStatusMessage(statusMessageState).ifBlank {
            // The comparison uses Kotlin ==, so a null ownerId matches a load whose owner is also
            // null. If the status text is blank and the owners match, the load error is shown. If
            // the owners differ, the text stays empty and no banner appears.
            if (libraryCollectionsLoad(collectionsLoadState).owner == ownerId) {
                libraryCollectionsLoad(collectionsLoadState).error
            } else {
                ""
            }
        }
        // The banner appears only for non-blank text. Its content gets statusMessageState rather
        // than the computed string, so it reads and can change the message itself.
        if (statusMessage.isNotBlank()) {
            Surface(
                modifier = pencilOutline(Modifier.fillMaxWidth().padding(top = 8.dp)),
                shape = MaterialTheme.shapes.medium,
                color = scheme.errorContainer
            ) {
                StatusMessageContent(
                    serverBusy,
                    haptics,
                    cacheBrowserTargetState,
                    statusMessageState,
                    scope,
                    ownerId,
                    isPrn,
                    collectionsEnabled,
                    repository,
                    scopePickerVisibleState
                )
            }
        }
        // The removal-mode notice gets the removal selection holder, so it can reflect what is
        // currently marked.
        AnimatedVisibility(libraryRemovalMode(removalModeState)) {
            RemovalModeNotice(removalSelectionState)
        }
    }
}
