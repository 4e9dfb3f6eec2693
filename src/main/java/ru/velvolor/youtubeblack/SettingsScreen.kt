/*
 * Renders the settings area as one composable that switches between a start page and its sub-pages
 * through a single saved destination value. SettingsScreen shows SettingsOverview while the
 * destination is Overview, with server, seeding and version status gathered into a
 * SettingsSummary. For any other destination it registers a back handler and draws that page with
 * a fresh scroll state. Back goes from Subtitles to Format, from Cookies to Network, and from
 * every other page to the overview. An update passed in by the caller opens About directly and is
 * reported back as consumed; each click plays a selection haptic before it acts.
 */
package ru.velvolor.youtubeblack

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.net.URI

/**
 * Shorthand for the plain, non-handwritten header.
 */
@Composable
fun SettingsPageHeader(title: String, onBack: (() -> Unit)? = null) =
    SettingsPageHeader(title, handwritten = false, onBack)

@Composable
fun SettingsPageHeader(title: String, handwritten: Boolean, onBack: (() -> Unit)? = null) {
    val haptics = rememberUiHaptics()
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With a null onBack no back button is drawn, as on the overview header.
            if (onBack != null) {
                // Remembered against haptics and onBack so the IconButton keeps the same lambda
                // until one of them changes; the haptic plays before onBack runs.
                val handleBack = remember(haptics, onBack) {
                    {
                        haptics.selection()
                        onBack()
                    }
                }
                IconButton(
                    onClick = handleBack,
                    modifier = Modifier.offset(x = (-8).dp),
                ) { backIcon() }
            }
            // The plain Text branch marks itself as a heading for accessibility and ellipsizes
            // after two lines.
            if (handwritten) {
                PencilPageTitle(title, Modifier.weight(1f))
            } else {
                Text(
                    title,
                    modifier = Modifier.weight(1f).semantics { heading() },
                    style = MaterialTheme.typography.titleLarge,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        PencilDivider(Modifier.fillMaxWidth().padding(top = 2.dp))
    }
}

/**
 * The scrollState parameter is used only by the overview; each sub-page creates its own.
 */
@Composable
fun SettingsScreen(
    onSeeds: () -> Unit,
    scrollState: ScrollState,
    onTutorial: () -> Unit,
    onServers: () -> Unit,
    initialUpdate: AppUpdateManifest? = null,
    onInitialUpdateConsumed: () -> Unit = {},
) {
    val context = LocalContext.current
    val haptics = rememberUiHaptics()
    // rememberSaveable keeps the open page across configuration changes, but aboutUpdate below
    // uses plain remember and is not restored, so a restored About page shows no update.
    var destination by rememberSaveable { mutableStateOf(SettingsDestination.Overview) }
    var aboutUpdate by remember { mutableStateOf<AppUpdateManifest?>(null) }

    // Runs again whenever a different initialUpdate arrives; a null key does nothing, so
    // onInitialUpdateConsumed lets the caller clear the value without the page closing.
    LaunchedEffect(initialUpdate) {
        if (initialUpdate != null) {
            aboutUpdate = initialUpdate
            destination = SettingsDestination.About
            onInitialUpdateConsumed()
        }
    }

    // Rebuilt per destination because the lambda reads it. Clearing aboutUpdate limits an incoming
    // update to the About visit it opened. For example, back from Cookies lands on Network, and
    // back again lands on Overview.
    val handleBack = remember(destination) {
        {
            aboutUpdate = null
            destination = when (destination) {
                SettingsDestination.Subtitles -> SettingsDestination.Format
                SettingsDestination.Cookies -> SettingsDestination.Network
                // Every other settings sub-page (incl. About) returns to the overview.
                else -> SettingsDestination.Overview
            }
        }
    }

    if (destination != SettingsDestination.Overview) {
        // Registered only off the overview, so system back on the start page goes to whatever
        // handler sits outside this screen.
        BackHandler(onBack = handleBack)
        // Each sub-page gets its own scroll state.
        key(destination) {
            // This state is dropped with the key, so returning from Subtitles to Format starts
            // Format at the top again.
            val scrollState = rememberScrollState()
            when (destination) {
                SettingsDestination.General -> SealGeneralSettings(scrollState, handleBack)
                SettingsDestination.Directory -> SealDirectorySettings(scrollState, handleBack)
                // Format and Network get an extra callback that opens their child page; these are
                // the only ways into Subtitles and Cookies.
                SettingsDestination.Format -> SealFormatSettings(scrollState, handleBack, remember(haptics, destination) { {
                    haptics.selection()
                    destination = SettingsDestination.Subtitles
                } })
                SettingsDestination.Subtitles -> SealSubtitleSettings(scrollState, handleBack)
                SettingsDestination.Network -> SealNetworkSettings(scrollState, handleBack, remember(haptics, destination) { {
                    haptics.selection()
                    destination = SettingsDestination.Cookies
                } })
                SettingsDestination.Cookies -> YoutubeDownloadSettings(scrollState, handleBack)
                SettingsDestination.Commands -> SealCommandSettings(scrollState, handleBack)
                SettingsDestination.Appearance -> SealAppearanceSettings(scrollState, handleBack)
                SettingsDestination.Interaction -> SealInteractionSettings(scrollState, handleBack)
                SettingsDestination.Storage -> StorageScreen(scrollState, handleBack)
                SettingsDestination.About -> AboutScreen(scrollState, handleBack, aboutUpdate)
                SettingsDestination.Overview -> Unit // Unreachable; Overview skips this branch.
            }
        }
    } else {
        // The account value is used only as a trigger: each change re-reads the active server
        // profile through the remember key below.
        val accountChange by Account.changes.collectAsState()
        val activeServer = remember(accountChange) { ServerProfiles.active(context) }
        val seedStatus by AutoSeeder.state.collectAsState()
        // Read once per context, not on every recomposition.
        val appVersion = remember(context) { AppUpdater.installed(context).name }
        // Only the authority (host and any port) is shown; a URI that fails to parse becomes null
        // through runCatching and shows as "Без сервера", as does a URI with no authority.
        val serverHost = activeServer?.let { runCatching { URI(it).authority }.getOrNull() }
        // Enabled is checked first, so a disabled seeder reads as off even if it is also paused.
        val seedValue = when {
            !seedStatus.enabled -> "Выключены"
            seedStatus.paused -> "Приостановлены"
            else -> "Включены"
        }
        val summary = SettingsSummary(
            serverStatus = serverHost ?: "Без сервера",
            sharingStatus = seedValue,
            version = appVersion,
        )
        // Plays the haptic, then switches destination, which sends the next composition into the
        // sub-page branch.
        val openDestination = remember(haptics, destination) {
            { target: SettingsDestination ->
                haptics.selection()
                destination = target
            }
        }
        val onServersClick = remember(haptics, onServers) {
            {
                haptics.selection()
                onServers()
            }
        }
        val onSeedsClick = remember(haptics, onSeeds) {
            {
                haptics.selection()
                onSeeds()
            }
        }
        val onTutorialClick = remember(haptics, onTutorial) {
            {
                haptics.selection()
                onTutorial()
            }
        }
        SettingsOverview(scrollState, summary, openDestination, onServersClick, onSeedsClick, onTutorialClick)
    }
}

/**
 * The settings start page: servers and seeding with their status, one row per settings page, then
 * the tutorial and About with the installed version.
 */
@Composable
private fun SettingsOverview(
    scrollState: ScrollState,
    summary: SettingsSummary,
    onDestination: (SettingsDestination) -> Unit,
    onServers: () -> Unit,
    onSeeds: () -> Unit,
    onTutorial: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(horizontal = 16.dp)
            .padding(top = 4.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        SettingsPageHeader(SettingsDestination.Overview.title, handwritten = true)
        SettingsSection {
            SettingsItem("Серверы", Glyph.Servers, value = summary.serverStatus, onClick = onServers)
            SettingsInsetDivider()
            SettingsItem("Раздачи", Glyph.Share, value = summary.sharingStatus, onClick = onSeeds)
        }
        // Subtitles and Cookies open from Format and Network, so they get no row here.
        val pages = SettingsDestination.entries.filter {
            // Pages keep enum declaration order; About is left out here because it has its own row
            // in the last section beside the version.
            it !in setOf(
                SettingsDestination.Overview,
                SettingsDestination.Subtitles,
                SettingsDestination.Cookies,
                SettingsDestination.About,
            )
        }
        SettingsSection {
            // Dividers go only between rows, never above the first one.
            pages.forEachIndexed { index, page ->
                if (index > 0) SettingsInsetDivider()
                SettingsItem(
                    page.title,
                    page.glyph,
                    subtitle = page.subtitle.ifBlank { null },
                    onClick = { onDestination(page) },
                )
            }
        }
        SettingsSection {
            // Tutorial is handled by the caller, while About navigates within this screen through
            // onDestination.
            SettingsItem("Обучение", Glyph.Help, onClick = onTutorial)
            SettingsInsetDivider()
            SettingsItem(
                SettingsDestination.About.title,
                SettingsDestination.About.glyph,
                value = summary.version,
                onClick = { onDestination(SettingsDestination.About) },
            )
        }
    }
}
