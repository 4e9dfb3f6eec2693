/*
 * Holds the small helpers that read and write screen state, and the root composable that turns
 * that state into the app shell. Each piece of state lives in a separate MutableState owned by the
 * caller and passed in: selected tab, onboarding, coach, settings, share menu, update dialog and
 * drawer. The helpers only read or write those values, and Compose recomposes from those writes.
 * Incoming links go through handleSharedLink and back presses through onTabBack. AppScreensContent
 * wires the states into a Scaffold with a bottom tab bar, the coach overlay, onboarding and the
 * export host.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readShare(state: MutableState<YoutubeShare?>): YoutubeShare? = state.value

private fun setShare(state: MutableState<YoutubeShare?>, share: YoutubeShare?) {
    state.value = share
}

/**
 * Uses identity (===), not equality, so the toggle only fires when the very same share object
 * arrives again; that clears the state to null. An equal but distinct YoutubeShare goes to
 * onSelect instead. This function writes the state only to clear it and never stores a share
 * itself.
 */
internal fun onShareSelected(onSelect: (YoutubeShare) -> Unit, state: MutableState<YoutubeShare?>, shared: YoutubeShare) {
    val current = readShare(state)
    if (current === shared) {
        setShare(state, null)
    } else {
        onSelect(shared)
    }
}

/**
 * Onboarding starts open only on a first run. All of these must hold: the "completed" flag in the
 * private "onboarding" preferences is unset, no share is present, and both version numbers are
 * zero. For example, installedAppVersion 0 with lastLaunchedAppVersion 3 gives false. The
 * preference is read once, when the state is created, so later writes to it do not change this
 * value.
 */
internal fun createOnboardingState(
    context: Context,
    share: YoutubeShare?,
    installedAppVersion: Int,
    lastLaunchedAppVersion: Int
) = mutableStateOf(
    !context.getSharedPreferences("onboarding", Context.MODE_PRIVATE)
        .getBoolean("completed", false) &&
        share == null &&
        installedAppVersion == 0 &&
        lastLaunchedAppVersion == 0
)

private fun isOnboardingShown(state: MutableState<Boolean>): Boolean = state.value

private fun setOnboardingShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Follows the same rule as createOnboardingState, but the caller supplies the preferences and
 * there is one more condition. If shownState is already true, the new state starts false, so
 * onboarding is not opened a second time.
 */
internal fun createOnboardingStateFor(
    prefs: SharedPreferences,
    share: YoutubeShare?,
    installedAppVersion: Int,
    lastLaunchedAppVersion: Int,
    shownState: MutableState<Boolean>
) = mutableStateOf(
    !isOnboardingShown(shownState) &&
        !prefs.getBoolean("completed", false) &&
        share == null &&
        installedAppVersion == 0 &&
        lastLaunchedAppVersion == 0
)

private fun isCoachShown(state: MutableState<Boolean>): Boolean = state.value

internal fun setCoachShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun createFalseFlag(): MutableState<Boolean> = mutableStateOf(false)

private fun isCoachUrlFound(state: MutableState<Boolean>): Boolean = state.value

internal fun setCoachUrlFound(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun createLibraryTabState(): MutableState<AppTab> = mutableStateOf(AppTab.Library)

private fun readTab(state: MutableState<AppTab>): AppTab = state.value

private fun isSettingsShown(state: MutableState<Boolean>): Boolean = state.value

private fun setSettingsShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun onSettingsToggled(state: MutableState<Boolean>, value: Boolean) {
    setSettingsShown(state, value)
}

internal fun createHiddenFlag(): MutableState<Boolean> = mutableStateOf(false)

private fun isShareMenuOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setShareMenuOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun createClosedFlag(): MutableState<Boolean> = mutableStateOf(false)

private fun isUpdateDialogOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setUpdateDialogOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readUpdateManifest(state: MutableState<AppUpdateManifest?>): AppUpdateManifest? = state.value

private fun isDrawerOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setDrawerOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Switching to Settings opens the update dialog and closes the share menu in one step. onTabBack
 * later closes these layers one per back press.
 */
internal fun openSettingsTab(
    tabState: MutableState<AppTab>,
    updateDialogState: MutableState<Boolean>,
    shareMenuState: MutableState<Boolean>
) {
    setTab(tabState, AppTab.Settings)
    setUpdateDialogOpen(updateDialogState, true)
    setShareMenuOpen(shareMenuState, false)
}

/**
 * Returns false and changes nothing when PrnAccess marks the URL restricted and allowRestricted is
 * false. Otherwise the share is stored first and then the tab is set: restricted URLs land on Prn,
 * all others on Library. For example, a restricted URL with allowRestricted true sets the tab to
 * Prn and returns true.
 */
internal fun handleSharedLink(
    allowRestricted: Boolean,
    shareState: MutableState<YoutubeShare?>,
    tabState: MutableState<AppTab>,
    url: String
): Boolean {
    val isRestricted = PrnAccess.isRestrictedUrl(url)
    if (isRestricted && !allowRestricted) return false
    setShare(shareState, YoutubeShare(url))
    setTab(
        tabState,
        if (isRestricted) {
            AppTab.Prn
        } else {
            AppTab.Library
        }
    )
    return true
}

/**
 * Each call closes one layer. On the Prn tab with a share present, onShare runs first, whatever
 * the when block does next. On Settings, an open update dialog closes before the share menu. Only
 * when neither is open, or on any other tab, does the tab return to Library with both flags
 * cleared. Example: Settings with both open takes three calls to reach Library.
 */
internal fun onTabBack(
    share: YoutubeShare?,
    onShare: (YoutubeShare) -> Unit,
    tabState: MutableState<AppTab>,
    updateDialogState: MutableState<Boolean>,
    shareMenuState: MutableState<Boolean>
) {
    if (readTab(tabState) == AppTab.Prn && share != null) {
        onShare(share)
    }
    when {
        readTab(tabState) == AppTab.Settings &&
            isUpdateDialogOpen(updateDialogState) ->
            setUpdateDialogOpen(updateDialogState, false)

        readTab(tabState) == AppTab.Settings && isShareMenuOpen(shareMenuState) ->
            setShareMenuOpen(shareMenuState, false)

        else -> {
            setTab(tabState, AppTab.Library)
            setUpdateDialogOpen(updateDialogState, false)
            setShareMenuOpen(shareMenuState, false)
        }
    }
}

internal fun closeDrawer(drawerState: MutableState<Boolean>) {
    setDrawerOpen(drawerState, false)
}

private fun setTab(state: MutableState<AppTab>, tab: AppTab) {
    state.value = tab
}

/**
 * Onboarding closes onto the Library tab with both windows shut; the full interface coach then
 * starts from the top of the library.
 */
private fun onOnboardingFinished(
    scope: CoroutineScope,
    onboardingState: MutableState<Boolean>,
    tabState: MutableState<AppTab>,
    seedWindow: MutableState<Boolean>,
    serverWindow: MutableState<Boolean>,
    libraryState: LazyGridState,
    menuCoachOnly: MutableState<Boolean>,
    coachShownState: MutableState<Boolean>
) {
    setOnboardingShown(onboardingState, false)
    setTab(tabState, AppTab.Library)
    seedWindow.value = false
    serverWindow.value = false
    // Launched on scope rather than called inline. The flag writes above finish before it starts,
    // so the coach begins with onboarding already hidden and the Library tab selected.
    scope.launch { resetLibraryAndShowCoach(libraryState, menuCoachOnly, coachShownState) }
}

/**
 * Draws the whole app shell from the passed states. The selected tab, bottom bar visibility and
 * coach or onboarding overlays all follow those states, so writes made by the helpers above drive
 * recomposition here. Onboarding and the export host are emitted after ExpressiveBackdrop rather
 * than inside it.
 */
@Composable
internal fun AppScreensContent(
    onboardingOpen: MutableState<Boolean>,
    selectedTab: MutableState<AppTab>,
    seedWindow: MutableState<Boolean>,
    serverWindow: MutableState<Boolean>,
    coachScope: CoroutineScope,
    libraryGridState: LazyGridState,
    menuCoachOnly: MutableState<Boolean>,
    coachActive: MutableState<Boolean>,
    prnVisible: Boolean,
    coachAnchors: CoachAnchors,
    fullscreenOpen: MutableState<Boolean>,
    musicSheetAllowed: Boolean,
    musicExpanded: MutableState<Boolean>,
    removeCandidate: MutableState<Any?>,
    music: MusicState,
    haptics: UiHaptics,
    seedGridState: LazyGridState,
    serverGridState: LazyGridState,
    prnGridState: LazyGridState,
    settingsScroll: ScrollState,
    share: YoutubeShare?,
    onShareConsumed: (YoutubeShare) -> Unit,
    lazyHolder: SaveableStateHolder,
    openSeeding: () -> Unit,
    openUrl: (String) -> Boolean,
    onFullscreenChange: (Boolean) -> Unit,
    prnState: PrnAccessState
) {
    ExpressiveBackdrop(
        modifier = Modifier.fillMaxSize()
    ) {
        // While the coach is shown, the app below it is hidden from accessibility services.
        val blocksCoachInput = isCoachShown(coachActive) && !isOnboardingShown(onboardingOpen)
        // This condition is the same one that shows InterfaceCoach below, so hiding the semantics
        // and showing the coach always switch together. clearAndSetSemantics with an empty block
        // removes the subtree's semantics but does not change touch handling.
        Scaffold(
            modifier = if (blocksCoachInput) {
                Modifier.clearAndSetSemantics {}
            } else {
                Modifier
            },
            containerColor = Color.Transparent,
            contentColor = MaterialTheme.colorScheme.onBackground,
            bottomBar = {
                // Fullscreen video takes the whole screen, so the tabs step aside.
                if (!fullscreenOpen.value) Column {
                    // The playing track sits above the tabs and opens the music sheet.
                    if (music.id.isNotBlank() && musicSheetAllowed) {
                        MusicMiniPlayer(music, { musicExpanded.value = true }, Modifier.padding(horizontal = 12.dp, vertical = 4.dp))
                    }
                    NavigationBar(containerColor = MaterialTheme.colorScheme.background) {
                        // Prn is listed only when prnVisible is true. Every other entry always
                        // appears, in the enum's declared order.
                        AppTab.entries.filter { it != AppTab.Prn || prnVisible }.forEach { tab ->
                            NavigationBarItem(
                                selected = readTab(selectedTab) == tab,
                                onClick = {
                                    haptics.selection()
                                    // A second tap on the open tab scrolls it back to the top.
                                    if (readTab(selectedTab) == tab && !seedWindow.value && !serverWindow.value) {
                                        // Scrolling to the top is skipped while either Prn window
                                        // is open. In that case the tap only closes the window
                                        // through the writes below and stays on the same tab.
                                        coachScope.launch {
                                            scrollTabToTop(tab, libraryGridState, seedGridState, serverGridState, prnGridState, settingsScroll)
                                        }
                                    }
                                    seedWindow.value = false
                                    serverWindow.value = false
                                    setTab(selectedTab, tab)
                                },
                                icon = { Symbol(tab.glyph, tab.title) },
                                label = { Text(tab.title) },
                                modifier = Modifier.coachAnchor("nav_${tab.name}"),
                            )
                        }
                    }
                }
            }
        ) { padding ->
            Box(Modifier.fillMaxSize().padding(padding)) {
                // A found update is handed from the tab that offers it to Settings, so it lives outside the tabs' saved states.
                val manifest = remember { mutableStateOf<AppUpdateManifest?>(null) }
                // Each tab keeps its own saved state while another tab is shown.
                lazyHolder.SaveableStateProvider(readTab(selectedTab).name) {
                    // The provider key is the tab name, so each tab restores its own saved state
                    // when it returns. The grid states and settingsScroll are created outside the
                    // provider, so they survive tab switches regardless. seedGridState and
                    // serverGridState are passed as musicGridState and favoritesGridState.
                    AppScreens(
                        share = share,
                        currentTabState = selectedTab,
                        prnServersOpenState = serverWindow,
                        prnSeedOpenState = seedWindow,
                        manifestState = manifest,
                        prnEnabled = prnVisible,
                        prnAccessState = prnState,
                        libraryGridState = libraryGridState,
                        musicGridState = seedGridState,
                        favoritesGridState = serverGridState,
                        prnGridState = prnGridState,
                        librarySettingsScroll = settingsScroll,
                        onSeeds = openSeeding,
                        onTutorial = {
                            coachScope.launch { resetLibraryAndShowCoach(libraryGridState, menuCoachOnly, coachActive) }
                        },
                        onShareSelected = onShareConsumed,
                        onRouteLink = openUrl,
                        onVideoVisibilityChanged = onFullscreenChange,
                    )
                }
            }
        }
        // The coach appears once onboarding is closed; the menu-only coach starts at the card step.
        if (isCoachShown(coachActive) && !isOnboardingShown(onboardingOpen)) {
            // Keyed on coachActive, so the same close lambda is reused across recompositions until
            // a different state object is passed in.
            val close = remember(coachActive) {
                {
                    setCoachShown(coachActive, false)
                }
            }
            // menuOnly is read on every recomposition, so changing menuCoachOnly while the coach
            // is shown recomposes it in the new mode.
            InterfaceCoach(
                anchors = coachAnchors,
                menuOnly = menuCoachOnly.value,
                onClose = close
            )
        }
    }

    if (isOnboardingShown(onboardingOpen)) {
        // Keyed on every state and the scope the callback captures, so a new lambda is built only
        // when one of those objects is replaced, not on every recomposition.
        val finishOnboarding = remember(
            onboardingOpen,
            selectedTab,
            seedWindow,
            serverWindow,
            coachScope,
            libraryGridState,
            menuCoachOnly,
            coachActive
        ) {
            {
                onOnboardingFinished(
                    scope = coachScope,
                    onboardingState = onboardingOpen,
                    tabState = selectedTab,
                    seedWindow = seedWindow,
                    serverWindow = serverWindow,
                    libraryState = libraryGridState,
                    menuCoachOnly = menuCoachOnly,
                    coachShownState = coachActive
                )
            }
        }

        Onboarding(finishOnboarding)
    }

    // Restricted export needs all four conditions: Prn visible, Prn selected, prnState.allowed,
    // and PrnAccess.canUseNow(). Because && stops early, canUseNow is called only when the first
    // three hold, and it is re-evaluated on each recomposition.
    CommentVideoExportHost(
        allowRestricted = prnVisible &&
            readTab(selectedTab) == AppTab.Prn &&
            prnState.allowed &&
            PrnAccess.canUseNow()
    )
}
