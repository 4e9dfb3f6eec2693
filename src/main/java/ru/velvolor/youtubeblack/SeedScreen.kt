/*
 * Builds the Compose UI for seeding downloaded files: a switch card with live totals, per-file
 * rows with a share menu, and the full screen that also holds relay settings. Seeding state comes
 * from the `AutoSeeder.state` flow and the file list from `VideoLibrary.videos`; both are
 * collected as Compose state, so every emission recomposes the affected cards. `SeedControl` turns
 * that state into a plain `SeedControlSummary` for the stateless `SeedControlCard`. Turning
 * seeding on always goes through `rememberSeedToggle`, which asks for permissions before it starts
 * `AutoSeeder`.
 */
package ru.velvolor.youtubeblack

import android.graphics.Bitmap
import android.os.Build
import android.text.format.Formatter
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Returns a callback for the seeding switch. Passing true requests runtime permissions first and
 * starts seeding afterwards; passing false stops seeding at once.
 */
@Composable
fun rememberSeedToggle(): (Boolean) -> Unit {
    val context = LocalContext.current
    // The launcher must be registered during composition, so it is created here rather than inside
    // the returned lambda. Its result callback ignores the grant map, so `AutoSeeder.start` runs
    // whether or not the user grants anything.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        AutoSeeder.start(context)
    }
    // The lambda captures the launcher and context from this composition. It is rebuilt on each
    // recomposition and is not wrapped in remember.
    return { enabled ->
        if (enabled) {
            permission.launch(
                buildList {
                    add("android.permission.POST_NOTIFICATIONS")
                    // On SDK level 37 and above, the local network permission is requested
                    // together with the notification permission in one dialog batch. Older levels
                    // ask for notifications only.
                    if (Build.VERSION.SDK_INT >= 37) {
                        add("android.permission.ACCESS_LOCAL_NETWORK")
                    }
                }.toTypedArray(),
            )
        } else {
            // Stopping needs no permission, so it calls straight into `AutoSeeder` without going
            // through the launcher.
            AutoSeeder.stop(context)
        }
    }
}

/**
 * Connects live seeding state to `SeedControlCard`. It adds a haptic tick to the toggle and to the
 * open action, and passes `compact` through unchanged.
 */
@Composable
fun SeedControl(onOpen: (() -> Unit)? = null, compact: Boolean = false) {
    val seeding by AutoSeeder.state.collectAsState()
    val toggle = rememberSeedToggle()
    val haptics = rememberUiHaptics()
    val context = LocalContext.current
    SeedControlCard(
        summary = SeedControlSummary(
            enabled = seeding.enabled,
            stopping = seeding.running && !seeding.enabled,
            status = when {
                // While seeding is on or still winding down, the status line shows the seeder's
                // own message. Once it is fully off, the fixed hint text is shown instead.
                seeding.enabled || seeding.running -> seeding.message
                else -> "Новые файлы добавляются автоматически"
            },
            recipients = seeding.videos.values.sumOf { it.peers },
            files = seeding.videos.size,
            sent = Formatter.formatFileSize(context, seeding.videos.values.sumOf { it.sent }),
        ),
        onToggle = {
            haptics.selection()
            toggle(it)
        },
        onOpen = onOpen?.let { open ->
            {
                // A selection haptic fires before navigation. When `onOpen` is null, the wrapped
                // lambda is also null, so the card hides the "Мои раздачи" row.
                haptics.selection()
                open()
            }
        },
        compact = compact,
    )
}

/**
 * Stateless card that only renders a `SeedControlSummary` and reports taps, which lets it be
 * previewed or reused without `AutoSeeder`. In compact mode only the switch is shown, with no
 * subtitle, stats or open row.
 */
@Composable
fun SeedControlCard(
    summary: SeedControlSummary,
    onToggle: (Boolean) -> Unit,
    onOpen: (() -> Unit)? = null,
    compact: Boolean = false,
) {
    SettingsSection("Раздача") {
        SettingsSwitchItem(
            title = "Раздавать файлы",
            glyph = Glyph.Network,
            checked = summary.enabled,
            onCheckedChange = onToggle,
            modifier = Modifier.semantics { contentDescription = "Автоматическая раздача" },
            subtitle = summary.status.takeIf { !compact && it.isNotBlank() },
            enabled = !summary.stopping,
        )
        // The counters row appears only while seeding is enabled and not compact. Example: two
        // files with 3 and 2 peers show "Файлов: 2" and "Получателей: 5". The sent value arrives
        // already formatted by `Formatter.formatFileSize`.
        if (summary.enabled && !compact) {
            SettingsInsetDivider()
            FlowRow(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    "Файлов: ${summary.files}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    "Получателей: ${summary.recipients}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Symbol(
                        Glyph.Upload,
                        "Отправлено",
                        Modifier.size(16.dp),
                        MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(
                        summary.sent,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        // The link to the user's seeds is shown only when a handler exists. Each optional block
        // adds its own divider, so dividers never stack when a block is skipped.
        if (onOpen != null && !compact) {
            SettingsInsetDivider()
            SettingsItem(
                title = "Мои раздачи",
                glyph = Glyph.Library,
                onClick = onOpen,
            )
        }
    }
}

/**
 * Shows a 72×40 thumbnail for a local file and falls back to a music or library glyph while the
 * bitmap is null.
 */
@Composable
internal fun SeedThumbnail(video: LocalVideo) {
    val path = video.file.absolutePath
    // `produceState` starts at null and loads the thumbnail on the IO dispatcher. It is keyed on
    // the absolute path, so a different file restarts the load, while recomposition with the same
    // path reuses the result.
    val bitmap by produceState<Bitmap?>(null, path) {
        value = withContext(Dispatchers.IO) { decodeSeedThumbnail(video) }
    }
    Box(
        Modifier
            .size(72.dp, 40.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(MaterialTheme.colorScheme.surfaceContainerHigh),
        contentAlignment = Alignment.Center,
    ) {
        // The delegated state is copied into a local `val` so the null check can smart-cast it for
        // `asImageBitmap`.
        val thumb = bitmap
        if (thumb == null) {
            Symbol(if (video.isAudio) Glyph.Music else Glyph.Library, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            Image(
                bitmap = thumb.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/**
 * Renders one seedable file as a row. It takes the thumbnail as a slot and reports menu actions
 * through callbacks, so the caller decides what copying and sharing do.
 */
@Composable
fun SeedFileRow(
    summary: SeedFileSummary,
    thumbnail: @Composable () -> Unit,
    onCopyMagnet: () -> Unit,
    onShare: () -> Unit,
    onMenuOpen: () -> Unit = {},
) {
    // Menu visibility is local to this row. When the row is used inside a keyed list item, this
    // state stays with its own file.
    var menuOpen by remember { mutableStateOf(false) }
    Surface(
        Modifier
            .fillMaxWidth()
            .animateContentSize()
            .pencilOutline(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        // The end padding shrinks from 16dp to 4dp when `canShare` is true, because the trailing
        // icon button supplies its own spacing at that edge.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(
                    start = 16.dp,
                    top = 10.dp,
                    end = if (summary.canShare) 4.dp else 16.dp,
                    bottom = 10.dp,
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            thumbnail()
            Column(
                Modifier
                    .weight(1f)
                    .padding(start = 12.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text(
                    summary.title,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    summary.status,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The optional stats line is left out entirely when null, so rows without stats
                // are one line shorter. `animateContentSize` smooths that height change.
                summary.stats?.let {
                    Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
            // Files that cannot be shared get no menu button at all, rather than a disabled one.
            if (summary.canShare) {
                // The menu sits inside the same Box as its button, so it anchors to the button's
                // position.
                Box(contentAlignment = Alignment.TopStart) {
                    IconButton(onClick = {
                        onMenuOpen()
                        menuOpen = true
                    }) {
                        Symbol(Glyph.More, "Действия раздачи ${summary.title}")
                    }
                    // Each menu item closes the menu before running its callback, so the menu is
                    // gone even if the action opens another screen. `onMenuOpen` runs before the
                    // menu is shown.
                    ExpressiveMenu(menuOpen, { menuOpen = false }) {
                        DropdownMenuItem(
                            text = { Text("Скопировать magnet-ссылку") },
                            onClick = {
                                menuOpen = false
                                onCopyMagnet()
                            },
                            leadingIcon = { Symbol(Glyph.Link, tint = MaterialTheme.colorScheme.onSurface) },
                        )
                        DropdownMenuItem(
                            text = { Text("Поделиться torrent") },
                            onClick = {
                                menuOpen = false
                                onShare()
                            },
                            leadingIcon = { Symbol(Glyph.Share, tint = MaterialTheme.colorScheme.onSurface) },
                        )
                    }
                }
            }
        }
    }
}

/** Seeding controls, relay settings and the list of seedable files. */
@Composable
fun SeedScreen(onBack: () -> Unit, onReceive: () -> Unit, showBack: Boolean = true) {
    // Both flows are collected here, so a change in either seeding state or the library recomposes
    // the whole list.
    val seedingState = AutoSeeder.state.collectAsState()
    val seeding by seedingState
    val library by VideoLibrary.videos.collectAsState()
    // Only files that `TorrentProtocol.canSeed` accepts are listed. The filter is recomputed on
    // every recomposition.
    val seeded = library.filter { TorrentProtocol.canSeed(it) }
    val context = LocalContext.current
    val haptics = rememberUiHaptics()
    // The relay flag is read once from `PeerNetwork` when the screen enters composition. After
    // that it changes only through the switch below, and only when `setRelay` succeeds.
    var relay by remember { mutableStateOf(PeerNetwork.relayEnabled(context)) }
    // Holds the relay error text. It is shown only while non-empty and is cleared on the next
    // successful toggle.
    var relayError by remember { mutableStateOf("") }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item { SettingsPageHeader("Раздачи", onBack.takeIf { showBack }) }
        item { NearbyQrCard(rememberNearbyAnnouncer()) }
        item { NearbyVideoReceiver(onReceive) }
        item {
            SettingsSection("Сеть") {
                SettingsSwitchItem(
                    title = "Помогать соединениям",
                    glyph = Glyph.Link,
                    checked = relay,
                    onCheckedChange = { enabled ->
                        runCatching { PeerNetwork.setRelay(context, enabled) }
                            .onSuccess {
                                // Local state is updated only after `setRelay` returns without
                                // throwing, so the switch never shows a value that was not
                                // applied.
                                haptics.selection()
                                relay = enabled
                                relayError = ""
                            }
                            .onFailure {
                                // On failure, `relay` keeps its previous value, so the switch
                                // snaps back and a reject haptic plus the error line explain why.
                                haptics.reject()
                                relayError = "Не удалось включить посредника"
                            }
                    },
                    modifier = Modifier.semantics { contentDescription = "Помогать соединениям" },
                )
                Column(
                    Modifier.padding(start = 52.dp, end = 16.dp, bottom = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(
                        "Чужой трафик без сохранения видео. Только при раздаче.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Forwarding counters are shown only when the relay is on and seeding is
                    // enabled; the hint above says relaying happens only during seeding.
                    if (relay && seeding.enabled) {
                        Text(
                            "Передач: ${seeding.forwarding} · переслано ${Formatter.formatFileSize(context, seeding.forwarded)}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    if (relayError.isNotEmpty()) {
                        Text(
                            relayError,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
        item(content = seedControlItem)
        item(content = seedPolicyItem)
        item(content = filesHeadingItem)
        // The placeholder card appears only when no library file can be seeded, and it replaces
        // the rows below.
        if (seeded.isEmpty()) item { SettingsEmptyCard("Скачанные видео появятся здесь") }
        // Rows are keyed by video id, so each row's remembered state, such as an open menu,
        // follows its file when the list changes order.
        seedItems(seeded, context, haptics, seedingState)
        // The footnote follows the file rows or the empty placeholder.
        item(content = footnoteItem)
        // The nearby devices card is always the last item, after the file rows or the empty
        // placeholder.
        item { NearbyDevicesCard() }
    }
}
