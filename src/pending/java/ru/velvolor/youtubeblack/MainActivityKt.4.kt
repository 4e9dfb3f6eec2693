/*
 * Builds the library screen's scrolling grid: a full-width header first, then either collection
 * cards or download cards followed by library entry cards, with at most one empty-state message
 * per branch. The function keeps no state of its own. The lists, flags and MutableState holders it
 * receives are passed down to the header and card composables, which read and write them, and any
 * change they make recomposes this grid. The showCollections flag picks which body is built, and
 * within each body items are added in a fixed order that sets their on-screen order.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * An extension on BoxScope, so it can only be called inside a Box. It decides which items appear,
 * their order, keys and spans, and leaves each item's content and behaviour to the composable it
 * calls.
 */
@Composable
private fun BoxScope.LibraryPullToRefreshContent(
    hideMiniPlayerSpace: Boolean,
    compactRows: Boolean,
    gridState: LazyGridState,
    editMode: Boolean,
    renameTarget: MutableState<PrnCollection?>,
    haptics: UiHaptics,
    isOnline: Boolean,
    serverConnected: Boolean,
    filterLabels: List<String>,
    collectionsState: PrnCollectionsState,
    menuCollection: MutableState<PrnCollection?>,
    serverId: String,
    showCreateCollection: MutableState<Boolean>,
    pendingDeleteEntry: MutableState<LibraryEntry?>,
    createCollectionError: MutableState<String?>,
    playingKey: State<String?>,
    isPlaying: State<Boolean>,
    playbackProgress: State<Float>,
    downloadProgress: State<Map<String, Float>>,
    colorScheme: ColorScheme,
    searchVisible: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    expandedCollectionId: MutableState<String?>,
    serverItemCount: MutableIntState,
    repository: LibraryCollectionsRepository,
    cachedKeys: State<Set<String>>,
    scope: CoroutineScope,
    isRefreshing: Boolean,
    sortMenuVisible: MutableState<Boolean>,
    sortOrder: MutableState<Int>,
    viewModeMenuVisible: MutableState<Boolean>,
    downloadSelection: List<String>,
    context: Context,
    activeCollection: PrnCollection?,
    newCollectionName: MutableState<String>,
    showCollections: Boolean,
    serverUserId: Int,
    serverTab: Int,
    dragEnabled: Boolean,
    keyboardVisible: Boolean,
    keyboardController: SoftwareKeyboardController?,
    searchFocused: MutableState<Boolean>,
    libraryFilter: MutableState<Int>,
    serverStatus: State<String?>,
    serverMenuVisible: MutableState<Boolean>,
    downloads: List<DownloadState>,
    launcher: ManagedActivityResultLauncher<*, *>,
    entries: List<LibraryEntry>,
    searchActive: Boolean,
    selectedServerIds: Set<String>,
    allEntries: List<LibraryEntry>,
    queueKeys: List<String>,
    entryMenuTarget: MutableState<LibraryEntry?>,
    onOpenPlayer: () -> Unit,
    collectionOptions: List<PrnCollection>,
    bottomBarHeight: MutableState<Dp>,
    headerExpanded: MutableState<Boolean>,
    filterMenuVisible: MutableState<Boolean>,
    importMenuVisible: MutableState<Boolean>,
    collectionMenuVisible: MutableState<Boolean>,
    downloadMenuVisible: MutableState<Boolean>,
    downloadActionTarget: MutableState<DownloadState?>,
    downloadDeleteTarget: MutableState<DownloadState?>,
    downloadRenameTarget: MutableState<DownloadState?>,
    downloadRenameText: MutableState<String>,
    downloadShareTarget: MutableState<DownloadState?>,
    downloadInfoTarget: MutableState<DownloadState?>,
    downloadRetryTarget: MutableState<DownloadState?>,
    exportInProgress: MutableState<Boolean>,
    entryRenameTarget: MutableState<LibraryEntry?>,
    entryRenameText: MutableState<String>,
    entryCollectionTarget: MutableState<LibraryEntry?>,
    entryInfoTarget: MutableState<LibraryEntry?>,
) {
    // With Adaptive(320.dp) the grid fits as many columns as it can, each at least 320dp wide. For
    // example, a 700dp width minus 24dp of side padding leaves 676dp, and (676+12)/(320+12) gives
    // 2 columns. The bottom padding grows to the bar height plus 8dp (a 64dp bar gives 72dp), so
    // the last row can scroll clear of the bar unless hideMiniPlayerSpace is set.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(320.dp),
        modifier = Modifier.fillMaxSize(),
        state = gridState,
        contentPadding = PaddingValues(
            start = 12.dp,
            top = 4.dp,
            end = 12.dp,
            bottom = if (hideMiniPlayerSpace) 16.dp else bottomBarHeight.value + 8.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(if (compactRows) 4.dp else 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Spanning maxLineSpan gives the header a whole row at any column count. Because it is
        // added first, it always stays at index 0 of the grid.
        item(span = { GridItemSpan(maxLineSpan) }) {
            LibraryHeader(
                serverConnected, activeCollection, collectionsState, serverItemCount, expandedCollectionId,
                renameTarget, showCreateCollection, newCollectionName, createCollectionError, scope, repository,
                isOnline, serverId, showCollections, serverUserId, serverTab, colorScheme, hideMiniPlayerSpace,
                editMode, dragEnabled, downloadSelection, compactRows, libraryFilter, haptics, filterLabels,
                pendingDeleteEntry, searchVisible, searchQuery, menuCollection, playingKey, isPlaying,
                playbackProgress, headerExpanded, downloadProgress, filterMenuVisible, importMenuVisible,
                collectionMenuVisible, cachedKeys, isRefreshing, sortMenuVisible, sortOrder, viewModeMenuVisible,
                context, downloadMenuVisible, keyboardVisible, keyboardController, downloadActionTarget,
                downloadDeleteTarget, searchFocused, serverStatus,
            )
        }
        // This branch and the one below test opposite values of the same flag, so only one of them
        // builds items in any composition.
        if (showCollections) {
            // The stable keys from prnCollectionKey let Compose keep each card's state and the
            // scroll position when the collection list reorders or changes.
            items(
                items = collectionsState.snapshot.collections,
                key = { prnCollectionKey(it) },
                span = { prnCollectionSpan(it) },
            ) { collection ->
                PrnCollectionCard(
                    collection, collectionsState, expandedCollectionId, renameTarget, showCreateCollection,
                    newCollectionName, createCollectionError, serverMenuVisible, menuCollection,
                )
            }
            // Checking loaded keeps the empty message from appearing before the first collections
            // snapshot arrives, when the list is still empty.
            if (collectionsState.loaded && collectionsState.snapshot.collections.isEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    EmptyCollectionsMessage(showCreateCollection, newCollectionName, createCollectionError, isOnline)
                }
            }
        }
        if (!showCollections) {
            // Filter 3 hides the download list
            val visibleDownloads = if (libraryFilter.value == 3) emptyList() else downloads
            // Download cards are added before the entries, so they sit directly under the header.
            // When the filter empties visibleDownloads, no download items are created at all.
            items(
                items = visibleDownloads,
                key = { downloadKey(it) },
                span = { downloadSpan(it) },
            ) { download ->
                DownloadCard(
                    download, context, launcher, haptics, downloadSelection, downloadRenameTarget,
                    downloadRenameText, downloadShareTarget, downloadInfoTarget, downloadRetryTarget,
                    exportInProgress, downloadActionTarget, downloadDeleteTarget,
                )
            }
            // Only one empty-state message can show, and this one is tried first. It needs a
            // connected server that reports items above zero, no entries after filtering, no
            // active search, and loaded collections. The selection must also be either empty or on
            // tab 0. For example, with serverItemCount 5 and empty entries, this message wins even
            // when allEntries is also empty.
            if (serverConnected && serverItemCount.intValue > 0 && entries.isEmpty() && !searchActive &&
                collectionsState.loaded && (selectedServerIds.isEmpty() || serverTab == 0)
            ) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    ServerEmptyMessage(
                        serverUserId, collectionsState, showCreateCollection, newCollectionName,
                        createCollectionError, isOnline, serverItemCount, expandedCollectionId,
                    )
                }
            } else if (!hideMiniPlayerSpace && libraryFilter.value != 3 && allEntries.isEmpty() && !searchActive) {
                // Reached only when the server message does not apply. It requires mini-player
                // space to be shown, a filter other than 3, an entirely empty library and no
                // search.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    EmptyLibraryMessage(compactRows)
                }
            } else if (entries.isEmpty() && !searchActive) {
                // This is the fallback for entries filtered down to nothing. Since every branch
                // requires !searchActive, a search with no matches adds no message at all.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    NoFilterResultsMessage(hideMiniPlayerSpace, searchQuery, libraryFilter)
                }
            }
            // Keys of playable audio entries: local audio files first, otherwise available server audio
            val audioKeys = entries.mapNotNull { entry ->
                entry.local?.takeIf { it.isAudio }?.let { "local_${it.id}" }
                    ?: entry.remote
                        ?.takeIf { it.mediaType == "audio" && it.available }
                        ?.let { "server_${it.owner}_${it.id}" }
            }
            // audioKeys is built from the same filtered entries list and passed to every card
            // along with queueKeys. An entry with a local audio file of id 7 yields "local_7". An
            // entry with only available server audio, owner 3 and id 9, yields "server_3_9". An
            // entry with only video, or with unavailable server audio, is left out.
            items(
                items = entries,
                key = { libraryEntryKey(it) },
                span = { libraryEntrySpan(it) },
            ) { entry ->
                LibraryEntryCard(
                    entry, serverConnected, isOnline, serverId, collectionsState, showCreateCollection,
                    pendingDeleteEntry, createCollectionError, expandedCollectionId, menuCollection, repository,
                    cachedKeys, scope, queueKeys, audioKeys, entryMenuTarget, playingKey, onOpenPlayer, editMode,
                    haptics, renameTarget, context, downloadProgress, downloadMenuVisible, entryRenameTarget,
                    isPlaying, playbackProgress, importMenuVisible, filterMenuVisible, entryRenameText,
                    entryCollectionTarget, entryInfoTarget, collectionOptions,
                )
            }
        }
    }
}
