package ru.velvolor.youtubeblack

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch

/**
 * Routes the shell to one screen per tab. Every tab has its own grid state, so each keeps its
 * scroll position when the user switches tabs.
 */
@Composable
private fun AppScreens(
    share: YoutubeShare?,
    currentTabState: MutableState<AppTab>,
    seedPanelOpenState: MutableState<Boolean>,
    sheetOpenState: MutableState<Boolean>,
    prnServersOpenState: MutableState<Boolean>,
    prnSeedOpenState: MutableState<Boolean>,
    manifestState: MutableState<AppUpdateManifest?>,
    prnEnabled: Boolean,
    prnAccess: State<PrnAccessState>,
    libraryGridState: LazyGridState,
    musicGridState: LazyGridState,
    favoritesGridState: LazyGridState,
    prnGridState: LazyGridState,
    librarySettingsScroll: ScrollState,
    libraryQuery: MutableState<String>,
    libraryFiltersOpen: MutableState<Boolean>,
    onBack: () -> Unit,
    onShareSelected: (YoutubeShare) -> Unit,
    onMenuAction: (YoutubeShare) -> Unit,
    onItemAction: (YoutubeShare) -> Unit,
) {
    // These delegates write straight back to the caller's MutableState objects, so each assignment
    // below changes state the caller also holds.
    var currentTab by currentTabState
    var seedPanelOpen by seedPanelOpenState
    var sheetOpen by sheetOpenState
    var prnServersOpen by prnServersOpenState
    var prnSeedOpen by prnSeedOpenState
    var manifest by manifestState
    val prnAccessState by prnAccess
    val scope = rememberCoroutineScope()

    AppShell(
        sheetOpen = sheetOpen,
        onDismissSheet = {
            sheetOpen = false
        },
        // Returns to the library tab with every settings panel closed.
        onReset = {
            seedPanelOpen = false
            currentTab = AppTab.Library
            prnSeedOpen = false
            prnServersOpen = false
            scope.launch {
                // scrollToItem suspends, so it runs in a coroutine. The query and filters are
                // cleared only after the scroll finishes. If the scope is cancelled first, they
                // stay as they were.
                libraryGridState.scrollToItem(0)
                libraryQuery.value = ""
                libraryFiltersOpen.value = false
            }
        },
    ) {
        when (currentTab) {
            AppTab.Library -> {
                LibraryScreen(
                    share = share,
                    isMusicMode = false,
                    gridState = libraryGridState,
                    onMusicModeChange = {
                        currentTab = if (it) AppTab.Music else AppTab.Library
                    },
                    onBack = onBack,
                    onShareSelected = onShareSelected,
                    onMenuAction = onMenuAction,
                    onItemAction = onItemAction,
                )
            }
            // Music and Favorites get no share and no onShareSelected. An incoming share is only
            // offered on the Library and Prn screens.
            AppTab.Music -> {
                LibraryScreen(
                    share = null,
                    isMusicMode = true,
                    gridState = musicGridState,
                    onMusicModeChange = {
                        currentTab = if (it) AppTab.Music else AppTab.Library
                    },
                    onBack = onBack,
                    onMenuAction = onMenuAction,
                    onItemAction = onItemAction,
                )
            }
            AppTab.Favorites -> {
                LibraryScreen(
                    share = null,
                    isMusicMode = false,
                    isFavoritesMode = true,
                    gridState = favoritesGridState,
                    onMusicModeChange = {
                        currentTab = if (it) AppTab.Music else AppTab.Library
                    },
                    onBack = onBack,
                    onMenuAction = onMenuAction,
                    onItemAction = onItemAction,
                )
            }
            AppTab.Prn -> {
                // The PRN library is shown only when enabled and access is granted; otherwise the access screen.
                if (prnEnabled && prnAccessState.allowed && PrnAccess.canUseNow()) {
                    // The mode toggle is pinned to Prn here, so switching music mode never leaves
                    // this tab.
                    LibraryScreen(
                        share = share,
                        isMusicMode = false,
                        isPrnMode = true,
                        gridState = prnGridState,
                        onMusicModeChange = {
                            currentTab = AppTab.Prn
                        },
                        onBack = onBack,
                        onShareSelected = onShareSelected,
                        onMenuAction = onMenuAction,
                        onItemAction = onItemAction,
                    )
                } else {
                    PrnAccessScreen(
                        prnAccessState,
                        { PrnAccess.refresh() },
                        {
                            // The share is forwarded before the tab changes. prnSeedOpen is
                            // cleared because the seed screen takes priority over the servers
                            // screen.
                            share?.let {
                                onShareSelected(it)
                            }
                            currentTab = AppTab.Settings
                            prnServersOpen = true
                            prnSeedOpen = false
                        },
                    )
                }
            }
            AppTab.Settings -> {
                // The seed screen wins when both flags are set. The servers screen shows only
                // after prnSeedOpen is false.
                if (prnSeedOpen) {
                    SeedScreen(
                        {
                            prnSeedOpen = false
                        },
                        {
                            // This exit also leaves Settings for the Library tab, while the first
                            // callback stays on Settings.
                            prnSeedOpen = false
                            currentTab = AppTab.Library
                        },
                    )
                } else if (prnServersOpen) {
                    ServersScreen(
                        {
                            prnServersOpen = false
                        },
                    )
                } else {
                    SettingsScreen(
                        onBack,
                        librarySettingsScroll,
                        {
                            seedPanelOpen = true
                        },
                        {
                            prnServersOpen = true
                        },
                        manifest,
                        {
                            manifest = null
                        },
                    )
                }
            }
        }
    }
}
