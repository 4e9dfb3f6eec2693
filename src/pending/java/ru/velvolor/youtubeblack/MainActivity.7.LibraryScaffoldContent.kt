/*
 * Lays out the library screen body inside the scaffold insets: a pull-to-refresh area holding the
 * library content and, unless the dock is hidden, a download dock pinned to the bottom. The
 * function keeps no state of its own. Every holder arrives from the caller and is passed on to
 * refreshLibrary, LibraryRefreshContent, startDownload and the dock handlers, so they all read and
 * write the same values. Each callback is wrapped in remember, so it keeps its identity across
 * recompositions until one of its keys changes. The dock reports its measured size into dockSize,
 * which the library content also receives.
 */
package ru.velvolor.youtubeblack
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

// Cut from MainActivity.7.kt: its grid content (LibraryRefreshContent) stands only as
// LibraryPullToRefreshContent in MainActivityKt.4.kt, which waits here too; both come back with
// the LIBRARY issue.
@Composable
@OptIn(ExperimentalMaterial3Api::class)
internal fun LibraryScaffoldContent(
    isRefreshing: Boolean,
    haptics: UiHaptics,
    refreshSource: MutableState<Boolean>,
    refreshMessage: MutableState<String>,
    coroutineScope: CoroutineScope,
    libraryKey: String,
    isOnline: Boolean,
    isSignedIn: Boolean,
    collectionsRepository: LibraryCollectionsRepository,
    dockHidden: Boolean,
    dockText: MutableState<String>,
    context: Context,
    keyboardController: SoftwareKeyboardController?,
    onNavigate: (String) -> Boolean,
    downloadLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    confirmDownloads: Boolean,
    density: Density,
    refreshJob: MutableState<Boolean>,
    gridState: LazyGridState,
    isGridLayout: Boolean,
    columnsState: MutableState<*>,
    libraryItems: List<*>,
    collectionsState: PrnCollectionsState,
    openCollection: MutableState<*>,
    renameTarget: MutableState<*>,
    deleteTarget: MutableState<*>,
    moveTarget: MutableState<*>,
    downloadsState: State<*>,
    progressState: State<*>,
    queueState: State<*>,
    failuresState: State<*>,
    colorScheme: ColorScheme,
    menuItem: MutableState<*>,
    detailsItem: MutableState<*>,
    shareItem: MutableState<*>,
    pageIndex: MutableIntState,
    settingsState: State<*>,
    newFolderName: MutableState<*>,
    folders: List<*>,
    currentCollection: PrnCollection?,
    folderMenu: MutableState<*>,
    isRootCollection: Boolean,
    columnCount: Int,
    itemCount: Int,
    hasSelection: Boolean,
    allSelected: Boolean,
    sortMenu: MutableState<*>,
    filterMenu: MutableState<*>,
    filterState: State<*>,
    searchQuery: MutableState<*>,
    visibleItems: List<*>,
    pendingDownloads: List<*>,
    showPending: Boolean,
    selectedIds: Set<*>,
    failedDownloads: List<*>,
    activeDownloads: List<*>,
    expandedSection: MutableState<*>,
    onOpenSettings: () -> Unit,
    recentItems: List<*>,
    dockSize: MutableState<Dp>,
    playerItem: MutableState<*>,
    editTarget: MutableState<*>,
    infoTarget: MutableState<*>,
    dockSearch: MutableState<String>,
    confirmDelete: MutableState<*>,
    confirmClear: MutableState<*>,
    pendingRequest: MutableState<DownloadOptions?>,
    downloadOptionsState: MutableState<String?>,
    downloadDialogItems: MutableState<List<String>>,
    downloadChoice: MutableState<DownloadOptions?>,
    downloadInfo: MutableState<Boolean>,
    downloadError: MutableState<Boolean>,
    importDialog: MutableState<*>,
    exportDialog: MutableState<*>,
    aboutDialog: MutableState<*>,
    messageState: MutableState<*>,
    pendingLink: MutableState<Boolean>,
    linkError: MutableState<String?>,
    insets: PaddingValues,
) {
    // Padding applies the insets once. Consuming them afterwards tells descendants that use
    // window-inset modifiers that this space is already taken, so they do not pad for the same
    // system bars again.
    Box(Modifier.fillMaxSize().padding(insets).consumeWindowInsets(insets)) {
        // The refresh lambda is rebuilt only when one of these keys changes. Between rebuilds it
        // keeps the values it captured, so a key left out here would go stale inside onRefresh.
        val onRefresh = remember(
            isRefreshing, haptics, refreshSource, refreshMessage, coroutineScope, libraryKey, isOnline, isSignedIn,
            collectionsRepository,
        ) {
            {
                // Receives isRefreshing together with the job and message holders, which it can
                // read or set when a pull starts.
                refreshLibrary(
                    isRefreshing, haptics, coroutineScope, refreshJob, refreshSource, refreshMessage, libraryKey,
                    isOnline, isSignedIn, collectionsRepository,
                )
            }
        }
        // The indicator follows isRefreshing, which comes from the caller. A pull calls onRefresh,
        // and the spinner stays until the caller turns isRefreshing back to false.
        PullToRefreshBox(isRefreshing = isRefreshing, onRefresh = onRefresh, modifier = Modifier.fillMaxSize()) {
            // The arguments are positional, and many share the type MutableState<*> or State<*>.
            // Swapping two of them would still compile, so their order must match
            // LibraryRefreshContent's parameter list exactly.
            LibraryRefreshContent(
                dockHidden, confirmDownloads, gridState, isGridLayout, columnsState, haptics, isOnline, isSignedIn,
                libraryItems, collectionsState, openCollection, libraryKey, renameTarget, deleteTarget, moveTarget,
                downloadsState, progressState, queueState, failuresState, colorScheme, menuItem, detailsItem,
                shareItem, pageIndex, collectionsRepository, settingsState, coroutineScope, isRefreshing,
                refreshSource, refreshMessage, newFolderName, folders, context, currentCollection, folderMenu,
                isRootCollection, columnCount, itemCount, hasSelection, allSelected, keyboardController, sortMenu,
                filterMenu, filterState, searchQuery, visibleItems, downloadLauncher, pendingDownloads, showPending,
                selectedIds, failedDownloads, activeDownloads, expandedSection, onOpenSettings, recentItems, dockSize,
                refreshJob, playerItem, editTarget, infoTarget, dockSearch, confirmDelete, confirmClear,
                pendingRequest, downloadOptionsState, downloadDialogItems, downloadChoice, downloadInfo,
                downloadError, importDialog, exportDialog, aboutDialog, messageState,
            )
        }
        // The dock is drawn after the refresh box, so within this Box it sits above the content.
        // While it is hidden it is not composed, onDockSize never runs, and dockSize keeps its
        // last value.
        if (!dockHidden) {
            // The label is read from dockText on each recomposition, so it follows whatever the
            // query and download handlers write there.
            val label = readDockText(dockText)
            // Each edit passes both dockText and dockSearch to onDownloadUrlChange, so the two
            // holders change together.
            val onQuery = remember(dockText) { { text: String -> onDownloadUrlChange(dockText, dockSearch, text) } }
            val onAction = remember(
                dockText, context, isOnline, keyboardController, onNavigate, haptics, downloadLauncher,
                confirmDownloads,
            ) {
                {
                    // The dialog holders passed here (pendingRequest, downloadOptionsState,
                    // downloadDialogItems, downloadChoice, downloadInfo, downloadError) are the
                    // same ones given to LibraryRefreshContent. Whatever startDownload sets can
                    // therefore appear in the dialogs that content shows.
                    startDownload(
                        context, isOnline, keyboardController, onNavigate, haptics, confirmDownloads, dockText,
                        dockSearch, pendingRequest, pendingLink, linkError, downloadOptionsState, downloadLauncher,
                        downloadDialogItems, downloadChoice, downloadInfo, downloadError,
                    )
                }
            }
            // onSizeChanged reports pixels while dockSize holds Dp, so density is needed for the
            // conversion; for example, 112 px at density 2.0 is 56 dp.
            val onDockSize = remember(density) { { size: IntSize -> onPanelSizeChanged(density, dockSize, size) } }
            // The size modifier comes after align, so it measures the dock itself rather than the
            // whole Box.
            DownloadDock(
                label,
                onQuery,
                onAction,
                Modifier.align(Alignment.BottomCenter).onSizeChanged(onDockSize),
            )
        }
    }
}
