/*
 * AppScreens is the root Compose screen. It gathers global state from flows for visibility and
 * access of the PRN tab, the account, music playback and the local and cloud video lists, and
 * keeps navigation state: the selected tab, the seeding and server windows, onboarding and the
 * interface coach. Keyed LaunchedEffects react to an incoming share and to the openSeeds and
 * openMusic counters by switching tabs and closing overlays. Everything is then handed to
 * AppScreensContent as MutableState holders, so child screens change the same state this function
 * reads.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle

/**
 * openSeeds and openMusic act as request counters: the effects keyed on them run when a value
 * changes and act only when it is above zero, so each increment repeats the request.
 */
@Composable
internal fun AppScreens(
    incomingShare: YoutubeShare?,
    openSeeds: Int,
    openMusic: Int,
    onShareConsumed: (YoutubeShare) -> Unit,
) {
    val haptics = rememberUiHaptics()
    val context = LocalContext.current
    val prnChanges by PrnPresentation.changes.collectAsState()
    // Visibility is recomputed only when PrnPresentation.changes emits, and is otherwise cached
    // across recompositions.
    val prnVisible = remember(prnChanges) { PrnPresentation.visible(context) }
    val prnState by PrnAccess.state.collectAsState()
    val account by Account.changes.collectAsState()
    // Owner is re-read whenever the account flow emits, and is null when no cloud credentials
    // exist.
    val owner = remember(account) { CloudLibrary.credentials()?.owner }
    val receivedShare = remember { mutableStateOf<YoutubeShare?>(null) }
    // A URL opened inside the app through openUrl takes precedence over the share passed in from
    // outside.
    val effectiveShare = receivedShare.value ?: incomingShare
    // Clearing receivedShare before forwarding makes effectiveShare fall back to incomingShare, so
    // consuming a locally opened URL needs no outside change.
    val consumeShare = remember(onShareConsumed) {
        { consumedShare: YoutubeShare ->
            receivedShare.value = null
            onShareConsumed(consumedShare)
        }
    }
    // Основной экран восстанавливается как по повороту, так и после временного ухода приложения из памяти.
    val onboardingOpen = rememberSaveable {
        // Onboarding appears only on a plain launch: no incoming share, no seeding or music
        // request, and the "completed" flag Onboarding stores not yet set.
        mutableStateOf(
            incomingShare == null && openSeeds == 0 && openMusic == 0 &&
                !context.getSharedPreferences("onboarding", Context.MODE_PRIVATE).getBoolean("completed", false),
        )
    }
    val coachAnchors = remember { CoachAnchors() }
    val coachPreferences = remember {
        context.getSharedPreferences("interface-coach", Context.MODE_PRIVATE)
    }
    // The coach starts automatically only on a plain launch with onboarding closed, because
    // onboardingOpen is evaluated first; being saveable, neither flag is recomputed after a
    // rotation.
    val coachActive = rememberSaveable {
        mutableStateOf(
            !onboardingOpen.value && incomingShare == null && openSeeds == 0 && openMusic == 0 &&
                !coachPreferences.getBoolean("completed", false),
        )
    }
    val menuCoachOnly = rememberSaveable { mutableStateOf(false) }
    val selectedTab = rememberSaveable { mutableStateOf(AppTab.Library) }
    // Unlike the tab and window flags, fullscreen uses plain remember and resets to false when the
    // activity is recreated.
    val fullscreenOpen = remember { mutableStateOf(false) }
    val onFullscreenChange = remember { { open: Boolean -> fullscreenOpen.value = open } }
    val libraryGridState = rememberLazyGridState()
    val seedGridState = rememberLazyGridState()
    val serverGridState = rememberLazyGridState()
    val prnState2 = rememberLazyGridState()
    val settingsScroll = rememberScrollState()
    val coachScope = rememberCoroutineScope()
    val serverWindow = rememberSaveable { mutableStateOf(false) }
    val seedWindow = rememberSaveable { mutableStateOf(false) }
    val removeCandidate = remember { mutableStateOf<Any?>(null) }
    // Seeding is shown as a window over the Library tab, so the server window is closed first to
    // keep at most one of the two open.
    val openSeeding: () -> Unit = {
        selectedTab.value = AppTab.Library
        serverWindow.value = false
        seedWindow.value = true
    }

    ConnectMusicPlayer()
    val musicCollected = MusicPlayback.state.collectAsState()
    val musicExpanded = remember { mutableStateOf(false) }
    val localMusic = VideoLibrary.videos.collectAsState()
    val cloudMusic = CloudLibrary.prnCatalogue.collectAsState()
    val serverMusic = remember { mutableStateListOf<String>() }
    // IDs are only ever added, never removed, so a track once seen as restricted stays private
    // even after it leaves both lists; for example, restricted local video "a" becomes "local_a"
    // and server video "b" of owner "o" becomes "server_o_b".
    LaunchedEffect(localMusic.value, cloudMusic.value) {
        val current = localMusic.value.filter { PrnAccess.isRestricted(it) }.map { "local_${it.id}" } +
            cloudMusic.value.videos.map { "server_${it.owner}_${it.id}" }
        serverMusic.addAll(current.filter { it !in serverMusic })
    }
    // Трек считается приватным, если он из PRN, уже встречался среди приватных или совпадает с закрытым видео.
    val privateMusic = musicCollected.value.isPrn || musicCollected.value.id.let { id ->
        id in serverMusic ||
            PrnAccess.isRestrictedId(id.removePrefix("local_")) ||
            localMusic.value.any { "local_${it.id}" == id && PrnAccess.isRestricted(it) } ||
            cloudMusic.value.videos.any { "server_${it.owner}_${it.id}" == id }
    }
    // Приватный трек показывается только на открытой и разрешенной PRN-вкладке.
    val musicSheetAllowed = !privateMusic ||
        (prnVisible && selectedTab.value == AppTab.Prn && prnState.allowed && PrnAccess.canUseNow())
    // The privacy of the current track is read when the request arrives: a private track with the
    // PRN tab hidden switches to Music but leaves the sheet collapsed.
    LaunchedEffect(openMusic) {
        if (openMusic > 0) {
            selectedTab.value = if (privateMusic && prnVisible) AppTab.Prn else AppTab.Music
            musicExpanded.value = !privateMusic || prnVisible
        }
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keying on tab, owner and visibility cancels the refresh loop as soon as the user leaves the
    // PRN tab or the account changes.
    LaunchedEffect(selectedTab.value, owner, prnVisible, lifecycle) {
        if (selectedTab.value == AppTab.Prn && prnVisible) {
            // The periodic refresh runs again on every return to RESUMED, so access state is
            // rechecked after the app comes back from the background.
            lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                refreshPrnAccessPeriodically()
            }
        }
    }
    // The URL always counts as handled; restricted URLs go to the PRN tab only when that tab is
    // visible.
    val openUrl: (String) -> Boolean = { url ->
        receivedShare.value = YoutubeShare(url)
        selectedTab.value = if (prnVisible && PrnAccess.isRestrictedUrl(url)) AppTab.Prn else AppTab.Library
        true
    }
    val lazyHolder = rememberSaveableStateHolder()
    LaunchedEffect(openSeeds) {
        if (openSeeds > 0) openSeeding()
    }
    // An arriving share dismisses onboarding, the coach, both windows and the music sheet, so the
    // share screen is not covered.
    LaunchedEffect(effectiveShare) {
        if (effectiveShare != null) {
            val url = effectiveShare.url
            selectedTab.value = if (prnVisible && url != null && PrnAccess.isRestrictedUrl(url)) {
                AppTab.Prn
            } else {
                AppTab.Library
            }
            onboardingOpen.value = false
            coachActive.value = false
            menuCoachOnly.value = false
            seedWindow.value = false
            serverWindow.value = false
            musicExpanded.value = false
        }
    }
    // Back closes the seeding window first, then the server window, and only then drops the share
    // and returns to Library; on plain Library with no window open the system handles back.
    BackHandler(enabled = selectedTab.value != AppTab.Library || seedWindow.value || serverWindow.value) {
        when {
            seedWindow.value -> seedWindow.value = false
            serverWindow.value -> serverWindow.value = false
            else -> {
                effectiveShare?.let(consumeShare)
                selectedTab.value = AppTab.Library
            }
        }
    }
    // The sheet needs all three conditions: the user expanded it, privacy rules allow it on the
    // current tab, and the playback state carries a non-blank track ID.
    if (musicExpanded.value && musicSheetAllowed && musicCollected.value.id.isNotBlank()) {
        MusicPlayerSheet(musicCollected.value) { musicExpanded.value = false }
    }
    // A card taller than 8 px whose top is below 0 and whose bottom is above the view height
    // qualifies.
    val view = LocalView.current
    // Карточка годится для подсказки меню, только если она целиком видна на экране.
    val hasMenuAnchor = coachAnchors.entries.any { (key, anchor) ->
        key.startsWith("card_") &&
            anchor.rect.bottom - anchor.rect.top > 8f &&
            anchor.rect.top > 0f &&
            anchor.rect.bottom < view.height
    }
    // A full coach run starts from the top of the library grid with both windows closed, so it
    // opens on the first library items; the menu-only run skips this to keep the current position.
    LaunchedEffect(coachActive.value) {
        if (coachActive.value && !menuCoachOnly.value) {
            selectedTab.value = AppTab.Library
            seedWindow.value = false
            serverWindow.value = false
            libraryGridState.scrollToItem(0)
        }
    }
    // The menu hint runs as a separate, shorter coach only after the main coach was completed and
    // the menu step not yet recorded, and never on the Settings tab.
    LaunchedEffect(hasMenuAnchor, onboardingOpen.value, coachActive.value, selectedTab.value) {
        if (
            hasMenuAnchor &&
            !onboardingOpen.value &&
            !coachActive.value &&
            selectedTab.value != AppTab.Settings &&
            coachPreferences.getBoolean("completed", false) &&
            !coachPreferences.getBoolean("menu_done", false)
        ) {
            menuCoachOnly.value = true
            coachActive.value = true
        }
    }
    // Descendants receive the same CoachAnchors instance that hasMenuAnchor inspects.
    CompositionLocalProvider(
        LocalCoachAnchors provides coachAnchors,
    ) {
        AppScreensContent(
            onboardingOpen = onboardingOpen,
            selectedTab = selectedTab,
            seedWindow = seedWindow,
            serverWindow = serverWindow,
            coachScope = coachScope,
            libraryGridState = libraryGridState,
            menuCoachOnly = menuCoachOnly,
            coachActive = coachActive,
            prnVisible = prnVisible,
            coachAnchors = coachAnchors,
            fullscreenOpen = fullscreenOpen,
            musicSheetAllowed = musicSheetAllowed,
            musicExpanded = musicExpanded,
            removeCandidate = removeCandidate,
            music = musicCollected.value,
            haptics = haptics,
            seedGridState = seedGridState,
            serverGridState = serverGridState,
            prnGridState = prnState2,
            settingsScroll = settingsScroll,
            share = effectiveShare,
            onShareConsumed = consumeShare,
            lazyHolder = lazyHolder,
            openSeeding = openSeeding,
            openUrl = openUrl,
            onFullscreenChange = onFullscreenChange,
            prnState = prnState,
        )
    }
}
