package ru.velvolor.youtubeblack

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import kotlinx.coroutines.CoroutineScope

private fun readShare(state: MutableState<YoutubeShare?>): YoutubeShare? = state.value

private fun setShare(state: MutableState<YoutubeShare?>, share: YoutubeShare?) {
    state.value = share
}

/**
 * Selecting the share that is already current clears it instead of reselecting it. The check is by
 * identity (===), so an equal but separate YoutubeShare still goes to onSelect. This function
 * never stores the new share itself; onSelect must do that.
 */
fun onShareSelected(onSelect: (YoutubeShare) -> Unit, state: MutableState<YoutubeShare?>, shared: YoutubeShare) {
    val current = readShare(state)
    if (current === shared) {
        setShare(state, null)
    } else {
        onSelect(shared)
    }
}

/**
 * Onboarding starts only on a true first run. The "completed" flag must be unset, no share may be
 * pending, and both version numbers must be 0. For example, installedAppVersion = 0 with
 * lastLaunchedAppVersion = 3 gives false.
 */
fun createOnboardingState(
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
 * This matches createOnboardingState, but it reads the given prefs and also returns false once
 * shownState is true. That keeps onboarding from starting twice in one session.
 */
fun createOnboardingStateFor(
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

fun setCoachShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun createFalseFlag(): MutableState<Boolean> = mutableStateOf(false)

private fun isCoachUrlFound(state: MutableState<Boolean>): Boolean = state.value

fun setCoachUrlFound(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun createLibraryTabState(): MutableState<AppTab> = mutableStateOf(AppTab.Library)

private fun readTab(state: MutableState<AppTab>): AppTab = state.value

private fun isSettingsShown(state: MutableState<Boolean>): Boolean = state.value

private fun setSettingsShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun onSettingsToggled(state: MutableState<Boolean>, value: Boolean) {
    setSettingsShown(state, value)
}

fun createHiddenFlag(): MutableState<Boolean> = mutableStateOf(false)

private fun isShareMenuOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setShareMenuOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun createClosedFlag(): MutableState<Boolean> = mutableStateOf(false)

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
 * Besides switching to Settings, this opens the update dialog and closes the share menu.
 */
fun openSettingsTab(
    tabState: MutableState<AppTab>,
    updateDialogState: MutableState<Boolean>,
    shareMenuState: MutableState<Boolean>
) {
    setTab(tabState, AppTab.Settings)
    setUpdateDialogOpen(updateDialogState, true)
    setShareMenuOpen(shareMenuState, false)
}

/**
 * A restricted URL that is not allowed returns false and leaves both the share and the tab
 * unchanged. Otherwise the share is stored before the tab changes, and true means the link was
 * taken.
 */
fun handleSharedLink(
    allowRestricted: Boolean,
    shareState: MutableState<YoutubeShare?>,
    tabState: MutableState<AppTab>,
    url: String
): Boolean {
    val isRestricted = PrnAccess.isRestrictedUrl(url)
    // The restriction check runs once, so the reject decision and the choice of tab below always
    // agree.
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
 * Each back press does only one step. On Settings it closes the update dialog first, then the
 * share menu on the next press. Any other case returns to Library with both closed.
 */
fun onTabBack(
    share: YoutubeShare?,
    onShare: (YoutubeShare) -> Unit,
    tabState: MutableState<AppTab>,
    updateDialogState: MutableState<Boolean>,
    shareMenuState: MutableState<Boolean>
) {
    // This reads the tab before any change. Leaving Prn with a pending share first hands the share
    // to onShare. The when below then still runs, and Prn falls into the else branch.
    if (readTab(tabState) == AppTab.Prn && share != null) {
        onShare(share)
    }
    when {
        // The tab is read again here, so the when sees any tab change that onShare made.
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

fun closeDrawer(drawerState: MutableState<Boolean>) {
    setDrawerOpen(drawerState, false)
}

@Composable
private fun appScreensContent(
    onboardingState: MutableState<Boolean>,
    tabState: MutableState<AppTab>,
    shareMenuState: MutableState<Boolean>,
    drawerOpenState: MutableState<Boolean>,
    scope: CoroutineScope,
    libraryState: LazyGridState,
    coachUrlFoundState: MutableState<Boolean>,
    coachShownState: MutableState<Boolean>,
    prnFeatureVisible: Boolean,
    coach: CoachAnchors,
    updateDialogState: MutableState<Boolean>,
    tabsVisible: Boolean,
    commentMenuState: MutableState<Boolean>,
    commentSortMenuState: MutableState<Boolean>,
    commentSortLoading: State<Boolean>,
    uiHaptics: UiHaptics,
    musicState: LazyGridState,
    linkManagerState: LazyGridState,
    historyState: LazyGridState,
    settingsScroll: ScrollState,
    share: YoutubeShare?,
    onShare: (YoutubeShare) -> Unit,
    saveableStateHolder: SaveableStateHolder,
    onBack: () -> Unit,
    onLinkHandled: (String) -> Unit,
    onSubtitleHapticFrame: (Float) -> Unit,
    prnAccessState: State<PrnAccessState>
) {
    ExpressiveBackdrop(
        modifier = Modifier.fillMaxSize()
    ) {
        backdropContent(
            coach,
            coachShownState,
            onboardingState,
            updateDialogState,
            tabState,
            shareMenuState,
            drawerOpenState,
            tabsVisible,
            commentMenuState,
            commentSortMenuState,
            commentSortLoading,
            prnFeatureVisible,
            uiHaptics,
            scope,
            libraryState,
            musicState,
            linkManagerState,
            historyState,
            settingsScroll,
            share,
            onShare,
            saveableStateHolder,
            onBack,
            onLinkHandled,
            onSubtitleHapticFrame,
            prnAccessState,
            coachUrlFoundState
        )
    }

    if (isOnboardingShown(onboardingState)) {
        // The callback is remembered and keyed on every state it touches. The Onboarding lambda
        // then stays the same across recompositions and changes only when one of those holders is
        // replaced.
        val finishOnboarding = remember(
            onboardingState,
            tabState,
            shareMenuState,
            drawerOpenState,
            scope,
            libraryState,
            coachUrlFoundState,
            coachShownState
        ) {
            {
                onOnboardingFinished(
                    scope = scope,
                    onboardingState = onboardingState,
                    tabState = tabState,
                    shareMenuState = shareMenuState,
                    drawerOpenState = drawerOpenState,
                    libraryState = libraryState,
                    coachUrlFoundState = coachUrlFoundState,
                    coachShownState = coachShownState
                )
            }
        }

        Onboarding(finishOnboarding)
    }

    // All four conditions must hold. canUseNow is evaluated at composition, so the result only
    // changes when this composable recomposes.
    CommentVideoExportHost(
        visible = prnFeatureVisible &&
            readTab(tabState) == AppTab.Prn &&
            prnAccessState.value.allowed &&
            PrnAccess.canUseNow()
    )

}

@Composable
private fun BoxScope.backdropContent(
    coach: CoachAnchors,
    coachShownState: MutableState<Boolean>,
    onboardingState: MutableState<Boolean>,
    updateDialogState: MutableState<Boolean>,
    tabState: MutableState<AppTab>,
    shareMenuState: MutableState<Boolean>,
    drawerOpenState: MutableState<Boolean>,
    tabsVisible: Boolean,
    commentMenuState: MutableState<Boolean>,
    commentSortMenuState: MutableState<Boolean>,
    commentSortLoading: State<Boolean>,
    prnFeatureVisible: Boolean,
    uiHaptics: UiHaptics,
    scope: CoroutineScope,
    libraryState: LazyGridState,
    musicState: LazyGridState,
    linkManagerState: LazyGridState,
    historyState: LazyGridState,
    settingsScroll: ScrollState,
    share: YoutubeShare?,
    onShare: (YoutubeShare) -> Unit,
    saveableStateHolder: SaveableStateHolder,
    onBack: () -> Unit,
    onLinkHandled: (String) -> Unit,
    onSubtitleHapticFrame: (Float) -> Unit,
    prnAccessState: State<PrnAccessState>,
    coachUrlFoundState: MutableState<Boolean>
) {
    // While the coach is shown, the app below it is hidden from accessibility services.
    val blocksCoachInput = isCoachShown(coachShownState) && !isOnboardingShown(onboardingState)
    // Accessibility is only blocked when onboarding is not showing. During onboarding the coach is
    // not drawn.
    Scaffold(
        modifier = if (blocksCoachInput) {
            Modifier.clearAndSetSemantics {}
        } else {
            Modifier
        },
        containerColor = Color.Transparent,
        contentColor = MaterialTheme.colorScheme.onBackground,
        bottomBar = {
            if (!isOnboardingShown(onboardingState)) {
                // The top bar is left out during onboarding. The bottom navigation below is always
                // composed and relies on its own visible flag.
                MainTopBar(
                    selectedTab = readTab(tabState),
                    shareSelected = share != null,
                    openNavigationSheet = {
                        setShareMenuOpen(shareMenuState, false)
                        setDrawerOpen(drawerOpenState, true)
                    },
                    showShareMenu = { openNavigationSheet(scope, drawerOpenState, shareMenuState) },
                    back = {
                        onTabBack(
                            share,
                            onShare,
                            tabState,
                            updateDialogState,
                            shareMenuState
                        )
                    },
                    tabsVisible = tabsVisible,
                    requestSubtitleTimecode = { prnFeatureVisible && !isOnboardingShown(onboardingState) },
                    libraryState = libraryState,
                    musicState = musicState,
                    linkManagerState = linkManagerState,
                    historyState = historyState,
                    settingsScroll = settingsScroll,
                    menuOpen = commentMenuState,
                    sortMenuOpen = commentSortMenuState,
                    sortLoading = commentSortLoading.value,
                    haptics = uiHaptics
                )
            }
            MainBottomNavigation(
                selectedTab = readTab(tabState),
                visible = tabsVisible,
                select = {
                    setTab(tabState, it)
                    setShareMenuOpen(shareMenuState, false)
                    setDrawerOpen(drawerOpenState, false)
                },
                haptics = uiHaptics,
                scrollToTopOnLibrarySelected = true,
                libraryState = libraryState,
                musicState = musicState,
                linkManagerState = linkManagerState,
                historyState = historyState,
                settingsScroll = settingsScroll
            )
        }
    ) { padding ->
        MainAppContent(
            share = share,
            libraryState = libraryState,
            musicState = musicState,
            linkManagerState = linkManagerState,
            historyState = historyState,
            saveableStateHolder = saveableStateHolder,
            padding = padding,
            back = onBack,
            updateAvailableLibrary = readTab(tabState) == AppTab.Library &&
                isUpdateDialogOpen(updateDialogState) &&
                share == null,
            activateVideo = {
                onLinkHandled(it)
            },
            onSubtitleHapticFrame = onSubtitleHapticFrame,
            shouldEmitSubtitleHaptics = {
                share != null && !isOnboardingShown(onboardingState) && padding != PaddingValues()
            }
        )
    }
    // The coach appears if the URL anchor is already found or the coach lists a "url" entry. This
    // lets it show before the URL target exists.
    if (isCoachShown(coachShownState) &&
        !isOnboardingShown(onboardingState) &&
        (isCoachUrlFound(coachUrlFoundState) || "url" in coach.entries)
    ) {
        // The URL step is included only once it has actually been found, even when "url" is listed
        // in coach.entries.
        val urlVisible = isCoachUrlFound(coachUrlFoundState)
        // The close lambda is keyed on the state holder only, so it stays the same while the same
        // coachShownState is passed in.
        val close = remember(coachShownState) {
            {
                setCoachShown(coachShownState, false)
            }
        }

        InterfaceCoach(
            coach = coach,
            includeUrl = urlVisible,
            close = close
        )
    }
}
