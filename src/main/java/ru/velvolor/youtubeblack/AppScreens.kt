/*
 * Picks which top-level screen to compose from state the caller owns, and writes user actions back
 * into that same state. The seed and servers windows are checked first and return early, so
 * neither the tab content nor the update notice is drawn while one of them is open. Every tab
 * except Settings and the PRN access screen reuses LibraryScreen with different flags and its own
 * grid state, so each tab keeps its own scroll position. A pending share goes only to the Library
 * tab and the PRN tab, and an update manifest moves from the notice into Settings until Settings
 * consumes it.
 */
package ru.velvolor.youtubeblack

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

@Composable
internal fun AppScreens(
    share: YoutubeShare?,
    currentTabState: MutableState<AppTab>,
    prnServersOpenState: MutableState<Boolean>,
    prnSeedOpenState: MutableState<Boolean>,
    manifestState: MutableState<AppUpdateManifest?>,
    prnEnabled: Boolean,
    prnAccessState: PrnAccessState,
    libraryGridState: LazyGridState,
    musicGridState: LazyGridState,
    favoritesGridState: LazyGridState,
    prnGridState: LazyGridState,
    librarySettingsScroll: ScrollState,
    onSeeds: () -> Unit,
    onTutorial: () -> Unit,
    onShareSelected: (YoutubeShare) -> Unit,
    onRouteLink: (String) -> Boolean,
    onVideoVisibilityChanged: (Boolean) -> Unit,
) {
    // These delegates read and write the caller's MutableState objects, so every assignment below
    // recomposes the caller and outlives this function leaving composition.
    var currentTab by currentTabState
    var prnServersOpen by prnServersOpenState
    var prnSeedOpen by prnSeedOpenState
    var manifest by manifestState
    // Picking audio switches to the Music tab, video back to the Library.
    val onMediaSelected: (Boolean) -> Unit = {
        currentTab = if (it) AppTab.Music else AppTab.Library
    }

    // The seed and server windows open over any tab; the seed screen wins when both are set.
    if (prnSeedOpen) {
        SeedScreen(
            {
                prnSeedOpen = false
            },
            {
                // This exit also goes to the Library tab.
                prnSeedOpen = false
                currentTab = AppTab.Library
            },
        )
        return
    }
    // Reached only when the seed window is closed; its one callback closes the servers window and
    // leaves currentTab unchanged, so the user returns to the tab they came from.
    if (prnServersOpen) {
        ServersScreen(
            {
                prnServersOpen = false
            },
        )
        return
    }
    when (currentTab) {
            AppTab.Library -> {
                // Library is the only ordinary tab given the share and onShareConsumed; Music and
                // Favorites pass null, so a pending share waits until Library or PRN is shown.
                LibraryScreen(
                    incomingShare = share,
                    music = false,
                    gridState = libraryGridState,
                    onMediaSelected = onMediaSelected,
                    onSeeds = onSeeds,
                    onShareConsumed = onShareSelected,
                    onRouteLink = onRouteLink,
                    onVideoVisibilityChanged = onVideoVisibilityChanged,
                )
            }
            AppTab.Music -> {
                LibraryScreen(
                    incomingShare = null,
                    music = true,
                    gridState = musicGridState,
                    onMediaSelected = onMediaSelected,
                    onSeeds = onSeeds,
                    onRouteLink = onRouteLink,
                    onVideoVisibilityChanged = onVideoVisibilityChanged,
                )
            }
            AppTab.Favorites -> {
                // Favorites stays in video mode with favoritesOnly set, but choosing audio there
                // still moves to the Music tab through onMediaSelected.
                LibraryScreen(
                    incomingShare = null,
                    music = false,
                    favoritesOnly = true,
                    gridState = favoritesGridState,
                    onMediaSelected = onMediaSelected,
                    onSeeds = onSeeds,
                    onRouteLink = onRouteLink,
                    onVideoVisibilityChanged = onVideoVisibilityChanged,
                )
            }
            AppTab.Prn -> {
                // The PRN library is shown only when enabled and access is granted; otherwise the access screen.
                if (prnEnabled && prnAccessState.allowed && PrnAccess.canUseNow()) {
                    // The media choice is pinned to Prn here, so picking music never leaves
                    // this tab.
                    LibraryScreen(
                        incomingShare = share,
                        music = false,
                        prn = true,
                        gridState = prnGridState,
                        onMediaSelected = {
                            currentTab = AppTab.Prn
                        },
                        onSeeds = onSeeds,
                        onShareConsumed = onShareSelected,
                        onRouteLink = onRouteLink,
                        onVideoVisibilityChanged = onVideoVisibilityChanged,
                    )
                } else {
                    // The first callback asks PrnAccess to refresh; the second hands off any
                    // pending share, then opens the servers window above Settings.
                    PrnAccessScreen(
                        prnAccessState,
                        { PrnAccess.refresh() },
                        {
                            share?.let {
                                onShareSelected(it)
                            }
                            currentTab = AppTab.Settings
                            prnServersOpen = true
                            // Clearing the seed flag is needed because the seed check runs first:
                            // with both flags true, the seed screen would appear instead of the
                            // servers screen.
                            prnSeedOpen = false
                        },
                    )
                }
            }
            AppTab.Settings -> {
                // Settings gets the stored manifest as its initial update, and consuming it sets
                // manifest back to null, so the same update details open only once.
                SettingsScreen(
                    onSeeds = onSeeds,
                    scrollState = librarySettingsScroll,
                    onTutorial = onTutorial,
                    onServers = {
                        prnServersOpen = true
                    },
                    initialUpdate = manifest,
                    onInitialUpdateConsumed = {
                        manifest = null
                    },
                )
            }
        }
    // A found update is offered over the tabs; its details open in Settings with that manifest.
    StartupUpdateNoticeHost(
        enabled = currentTab != AppTab.Settings,
        onDetails = {
            manifest = it
            currentTab = AppTab.Settings
        },
    )
}
