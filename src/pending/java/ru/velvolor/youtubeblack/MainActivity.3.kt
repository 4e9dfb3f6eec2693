/*
 * Builds the app's root screen: a scaffold with a top bar, a bottom navigation bar and one page
 * per selected tab, plus the per-tab grid column count. Selected tab, refresh counter, grid states
 * and scroll flags are remembered above a key on login presence, so they survive when the themed
 * content under that key is rebuilt. Both bars switch tabs with the same sequence: set the pending
 * scroll to the top, set the three scroll flags, then change the tab. AppPageBody reports scroll
 * positions back through callbacks, and those callbacks clear the flags once the restored index
 * arrives.
 */
package ru.velvolor.youtubeblack

import android.content.res.Configuration
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
private fun AppScreens() {
    // Read here but not passed on anywhere in this function.
    val configuration = LocalConfiguration.current
    val accountCookie = rememberAppAccountPresenceCookie()
    var selectedTab by rememberAppSelectedTab()
    // Read through .value and incremented when a tab is chosen again. It is also a key of the
    // three remembers below, so a reselect recomputes them.
    val homePageRefreshKey = rememberAppSavedValue(rememberAppSelectedTab(), AppTab.Home) { 0 }
    // Plain maps, not snapshot state, so adding a grid state never triggers recomposition. They
    // live as long as AppScreens stays composed.
    val verticalGridStates = remember { mutableMapOf<AppTab, LazyGridState>() }
    val horizontalGridStates = remember { mutableMapOf<AppTab, LazyGridState>() }
    // Passed down to AppPageBody and cleared to null on logout.
    val fillingVideoId = remember { mutableStateOf<Any?>(null) }
    // Holds either AppScrollTop or an Int index. The restore check in onScrollStateChanged treats
    // any non-Int value as index 0.
    val pendingScrollState = remember { mutableStateOf<Any>(AppScrollTop) }
    // Set true on every bar-driven tab switch and otherwise only handed to AppPageBody.
    val suppressNextScrollStateUpdate = remember { mutableStateOf(false) }
    val freezeActiveScroll = remember { mutableStateOf(false) }
    val isRestoringActiveScroll = remember { mutableStateOf(false) }
    // Written only by AppPageBody through onFullscreenChange. While true, the content box drops
    // the scaffold padding.
    var isFullscreen by remember { mutableStateOf(false) }
    // getOrPut keeps one grid state per tab for as long as this composable lives. Re-keying on the
    // refresh counter re-reads the map and does not replace a stored state.
    val activeHorizontalGridState = remember(selectedTab, homePageRefreshKey.value) {
        horizontalGridStates.getOrPut(selectedTab) {
            LazyGridState()
        }
    }
    val activeVerticalGridState = remember(selectedTab, homePageRefreshKey.value) {
        verticalGridStates.getOrPut(selectedTab) {
            LazyGridState()
        }
    }
    // Whatever scrollStateFor returns is written through .value in onScrollStateChanged, and it is
    // recomputed when the tab or refresh counter changes.
    val selectedScrollState = remember(selectedTab, homePageRefreshKey.value) {
        scrollStateFor(selectedTab, activeVerticalGridState)
    }

    // When login presence flips, everything inside is recreated. The state remembered above this
    // block survives.
    key(accountCookie != null) {
        AppLoginNavigationConfig(url = WEB_URL)
        // Writes a global field on every recomposition of this key block, before the theme is
        // built.
        SmartLockNative.NORMAL_VIDEO_SECONDS = NORMAL_VIDEO_SECONDS

        SmartLockTheme {
            // With no page URL, only the configuration error is shown and the scaffold is never
            // built.
            if (WEB_URL.isEmpty()) {
                // The early return leaves only the SmartLockTheme lambda. The key block and
                // AppScreens still finish normally.
                SmartLockInvalidConfigurationScreen(detail = "YouTubeLauncherActivity is not configured.")
                return@SmartLockTheme
            }

            // Created inside key(accountCookie != null), so a login presence flip replaces the
            // holder and drops every tab's saved state.
            val saveableStateHolder = rememberSaveableStateHolder()

            // Shared by onGoToLogin and onLifecycleReload. When activity or its requestLoginReload
            // is null, the call does nothing.
            fun requestLoginReloadForCurrentPage() {
                activity?.requestLoginReload?.invoke()
            }
            Scaffold(
                modifier = Modifier.background(MaterialTheme.colorScheme.scrim),
                topBar = {
                    AppTopBar(
                        accountCookie = accountCookie,
                        selectedTab = selectedTab,
                        onSelectedTabChange = { nextTab ->
                            if (nextTab == selectedTab) {
                                // Choosing the tab that is already selected bumps the refresh
                                // counter instead of switching tabs.
                                homePageRefreshKey.value++
                            } else {
                                // These flags are written in the same callback as selectedTab, so
                                // the new page composes already frozen and restoring to the top.
                                pendingScrollState.value = AppScrollTop
                                suppressNextScrollStateUpdate.value = true
                                freezeActiveScroll.value = true
                                isRestoringActiveScroll.value = true
                                selectedTab = nextTab
                            }
                        },
                        onGoToLogin = ::requestLoginReloadForCurrentPage,
                        onLogout = {
                            fillingVideoId.value = null
                        },
                        onAccountClick = {
                            AppLoginNavigationState.pendingUrl = YoutubeShare.WEB_AUTH_URL
                        },
                        onLifecycleReload = ::requestLoginReloadForCurrentPage,
                        pageUrl = WEB_URL,
                        pageMaxWidth = PAGE_MAX_WIDTH,
                    )
                },
                containerColor = MaterialTheme.colorScheme.background,
                bottomBar = {
                    NavigationBar {
                        // Each tab in BOTTOM_TABS gets an icon-less item with a single-line,
                        // ellipsized label.
                        BOTTOM_TABS.forEach { tab ->
                            NavigationBarItem(
                                selected = tab == selectedTab,
                                onClick = {
                                    if (tab == selectedTab) {
                                        // Reselecting from the bottom bar bumps the same refresh
                                        // counter as the top bar.
                                        homePageRefreshKey.value++
                                    } else {
                                        // The same four writes as the top bar's switch, in the
                                        // same order, with the tab written last.
                                        pendingScrollState.value = AppScrollTop
                                        suppressNextScrollStateUpdate.value = true
                                        freezeActiveScroll.value = true
                                        isRestoringActiveScroll.value = true
                                        selectedTab = tab
                                    }
                                },
                                icon = {},
                                label = {
                                    Text(
                                        text = tab.title,
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 1,
                                        style = MaterialTheme.typography.labelSmall,
                                    )
                                },
                            )
                        }
                    }
                },
                contentWindowInsets = WindowInsets(0, 0, 0, 0),
            ) { padding ->
                // In fullscreen the page ignores the scaffold's bars.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .then(
                            if (isFullscreen) {
                                // In fullscreen the page gets no scaffold padding and no consumed
                                // insets.
                                Modifier
                            } else {
                                // Padding first and then consuming the insets stops the page from
                                // applying the bar insets a second time.
                                Modifier.padding(padding).consumeWindowInsets(padding)
                            },
                        ),
                ) {
                    // A new tab gets a fresh entranceStarted set to false. The effect then sets it
                    // to true after the first composition.
                    key(selectedTab) {
                        // Remembered under key(selectedTab), so each tab change starts it again at
                        // false.
                        var entranceStarted by remember { mutableStateOf(false) }
                        LaunchedEffect(Unit) {
                            // Runs once per entry into key(selectedTab), after the first
                            // composition of the new page.
                            entranceStarted = true
                        }
                        // animateFloatAsState starts at its first target. After a bar switch the
                        // flags are already true, so progress starts at 1 and the page shows with
                        // no fade. A switch from AppPageBody with both flags false starts at 0 and
                        // rises to 1 over 180 ms once the effect has run.
                        val entranceProgress by animateFloatAsState(
                            targetValue = if (entranceStarted || freezeActiveScroll.value || isRestoringActiveScroll.value) 1f else 0f,
                            animationSpec = tween(durationMillis = 180, easing = FastOutSlowInEasing),
                            label = "page entrance",
                        )
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .graphicsLayer {
                                    // At progress 0 the page is invisible and drawn 6dp lower.
                                    alpha = entranceProgress
                                    // Slides up by 6dp while fading in.
                                    translationY = (1f - entranceProgress) * 6.dp.toPx()
                                },
                        ) {
                            // Each tab's saveable state is stored under its name, so it survives
                            // when key(selectedTab) disposes the page.
                            saveableStateHolder.SaveableStateProvider(selectedTab.name) {
                                // AppPageBody shares the scroll flags and pending scroll with this
                                // function. Its callbacks below are the only places here that
                                // clear the flags.
                                AppPageBody(
                                    accountCookie = accountCookie,
                                    selectedTab = selectedTab,
                                    fillingVideoId = fillingVideoId,
                                    onSelectedTabChange = { nextTab ->
                                        if (nextTab == selectedTab) {
                                            homePageRefreshKey.value++
                                        } else {
                                            // Only the tab changes here, so the scroll flags keep
                                            // whatever values they already have.
                                            selectedTab = nextTab
                                        }
                                    },
                                    pendingScrollState = pendingScrollState,
                                    suppressNextScrollStateUpdate = suppressNextScrollStateUpdate,
                                    freezeActiveScroll = freezeActiveScroll,
                                    isRestoringActiveScroll = isRestoringActiveScroll,
                                    activeHorizontalGridState = activeHorizontalGridState,
                                    onVerticalGridScrolledToIndex = { tab, index ->
                                        if (index >= verticalGridStates.getOrElse(tab) { activeVerticalGridState }
                                                .firstVisibleItemIndex) {
                                            // An index is recorded only when it is at or past the
                                            // first visible item of that tab's stored grid state.
                                            // If the tab has no stored state, the active one is
                                            // used. With item 10 first visible, index 12 is
                                            // recorded and index 5 is ignored.
                                            pendingScrollState.value = index
                                        }
                                    },
                                    activeVerticalGridState = activeVerticalGridState,
                                    onScrollStateChanged = { index ->
                                        if (isRestoringActiveScroll.value && index == (pendingScrollState.value as? Int ?: 0)) {
                                            // Restoring ends when the reported index equals the
                                            // pending Int. With AppScrollTop pending, that happens
                                            // at index 0. Both flags are then cleared and the
                                            // index is stored.
                                            selectedScrollState.value = index
                                            isRestoringActiveScroll.value = false
                                            freezeActiveScroll.value = false
                                            return@AppPageBody
                                        }
                                        if (freezeActiveScroll.value) {
                                            // While frozen and not yet restored to the target,
                                            // other index reports are dropped and neither scroll
                                            // state changes.
                                            return@AppPageBody
                                        }
                                        selectedScrollState.value = index
                                        pendingScrollState.value = index
                                    },
                                    onInitialPageLoadingChange = { loading ->
                                        if (!loading) {
                                            // Login recovery is reset each time the initial page
                                            // load finishes.
                                            activity?.resetLoginRecovery?.invoke()
                                        }
                                    },
                                    onFullscreenChange = { fullscreen -> isFullscreen = fullscreen },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The column count depends only on the tab, and only Home and Shorts also depend on screen width.
 */
private fun gridColumnsFor(
    selectedTab: AppTab,
    configuration: Configuration,
): Int = when (selectedTab) {
    // Subscriptions and History always use one column.
    AppTab.Subscriptions,
    AppTab.History -> 1
    // Uses integer division. A width below one WIDE_CONTENT_MIN_WIDTH_DP gives 2 columns, and a
    // width of exactly one gives 3.
    AppTab.Home,
    AppTab.Shorts -> 2 + (configuration.screenWidthDp / WIDE_CONTENT_MIN_WIDTH_DP)
    // Library and Search also use one column. With no else branch, these six cases must cover
    // every AppTab for the when expression to compile.
    AppTab.Library,
    AppTab.Search -> 1
}
