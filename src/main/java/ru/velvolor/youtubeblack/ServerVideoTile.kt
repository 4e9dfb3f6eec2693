/*
 * Draws a server-only video as a tile and shows whether it is a favorite, either through the
 * private-collection favorite for restricted videos or through membership in Favorites. The cover
 * loads on the IO dispatcher through produceState and restarts when the video's identity, revision
 * or the account changes. The menu open flag lives only in this tile. Each ServerMenuItem closes
 * the menu before calling the action passed in by the caller. TileCaption is shared with other
 * library tiles and picks the status line from the transfer state.
 */
package ru.velvolor.youtubeblack

import android.graphics.Bitmap
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Library tile of a video that is only on the server: cover, title, transfer state and a menu
 * with the server actions. A tap plays (or selects while selecting), a long press selects.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ServerVideoTile(
    video: ServerVideo,
    onPlay: () -> Unit,
    onDownload: () -> Unit,
    onSubtitles: () -> Unit,
    existsLocally: Boolean,
    transfer: DownloadState?,
    busy: Boolean,
    onDelete: () -> Unit,
    selected: Boolean,
    selectionMode: Boolean,
    onSelect: () -> Unit,
    onShare: () -> Unit,
    shareEnabled: Boolean = true,
    privateCollectionKey: String? = null,
    onCollection: (() -> Unit)? = null,
) {
    // Captured here because the cover loader runs outside composition.
    val context = LocalContext.current
    val haptics = rememberUiHaptics()
    var menu by remember { mutableStateOf(false) }
    val favorites by Favorites.entries.collectAsState()
    // Restricted videos keep their favorite in the private collection, never in Favorites.
    val privateFavorite = if (PrnAccess.isRestricted(video)) rememberPrnFavorite(privateCollectionKey) else null
    // For restricted videos the private favorite's selected state decides; otherwise it is whether
    // the offline id is in Favorites.
    val favorite = privateFavorite?.selected ?: favorites.contains(video.offlineId)
    // An account change, like another video, loads the cover again.
    val accountChange by Account.changes.collectAsState()
    // The state starts null, so the placeholder glyph shows until loading ends. A failed load also
    // stays null. A changed revision of the same video reloads too.
    val cover by produceState<Bitmap?>(null, video.owner, video.id, video.revision, accountChange) {
        value = withContext(Dispatchers.IO) { runCatching { loadServerVideoBitmap(video, context) }.getOrNull() }
    }
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .pencilOutline()
            .combinedClickable(
                onLongClickLabel = "Выделить",
                onLongClick = onSelect,
                onClickLabel = "${if (selectionMode) "Выделить" else if (video.mediaType == "audio") "Слушать" else "Смотреть"} ${video.title}",
                onClick = {
                    if (selectionMode) onSelect() else {
                        haptics.selection()
                        onPlay()
                    }
                },
            ),
        shape = MaterialTheme.shapes.medium,
        color = if (selected) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Column {
            Box(
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f)
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center,
            ) {
                // Copied to a local so the delegated state can be smart-cast to non-null.
                val bitmap = cover
                if (bitmap != null) {
                    Image(bitmap.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                } else {
                    Symbol(if (video.mediaType == "audio") Glyph.Music else Glyph.Cloud, null, Modifier.size(32.dp))
                }
                // The marker appears only in selection mode, in the top-end corner; the favorite
                // mark takes the top-start corner.
                if (selectionMode) Symbol(
                    if (selected) Glyph.Check else Glyph.Add,
                    if (selected) "Выбрано" else "Не выбрано",
                    Modifier.align(Alignment.TopEnd).padding(6.dp),
                )
                if (favorite) Symbol(Glyph.Favorite, "В избранном", Modifier.align(Alignment.TopStart).padding(6.dp).size(18.dp))
            }
            Row(Modifier.padding(start = 10.dp, top = 6.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                // The idle line is "На сервере и на телефоне" when a local copy exists, else the
                // author, else "На сервере".
                TileCaption(
                    video.title, transfer,
                    if (existsLocally) "На сервере и на телефоне" else video.author.ifBlank { "На сервере" },
                )
                Spacer(Modifier.size(4.dp))
                Box {
                    // Disabled in selection mode, so taps on the tile only change the selection.
                    IconButton(onClick = { haptics.selection(); menu = true }, enabled = !selectionMode) {
                        Symbol(Glyph.More, "Действия с видео")
                    }
                    ExpressiveMenu(menu, { menu = false }) {
                        val close = { menu = false }
                        // Play is always enabled. Download is hidden when a local copy exists.
                        // Download, subtitles and delete are disabled while busy. Share follows
                        // shareEnabled. The collection item appears only when a callback is given,
                        // and the private favorite only for restricted videos.
                        ServerMenuItem(if (video.mediaType == "audio") "Слушать" else "Смотреть", Glyph.Play, true, close, onPlay)
                        if (privateFavorite != null) ServerMenuItem(if (favorite) "Убрать из избранного" else "В избранное", Glyph.Favorite, true, close, privateFavorite.toggle)
                        if (!existsLocally) ServerMenuItem("Скачать для офлайн", Glyph.Download, !busy, close, onDownload)
                        ServerMenuItem("Субтитры", Glyph.Subtitles, !busy, close, onSubtitles)
                        if (onCollection != null) ServerMenuItem("В коллекцию", Glyph.Collection, true, close, onCollection)
                        ServerMenuItem("Поделиться", Glyph.Share, shareEnabled, close, onShare)
                        ServerMenuItem("Удалить с сервера", Glyph.Delete, !busy, close, onDelete)
                    }
                }
            }
        }
    }
}

// The menu closes before the action runs.
@Composable
private fun ServerMenuItem(label: String, glyph: Glyph, enabled: Boolean, close: () -> Unit, action: () -> Unit) {
    DropdownMenuItem(
        { Text(label) },
        { close(); action() },
        leadingIcon = { Symbol(glyph) },
        enabled = enabled,
    )
}

/** Title and status line of a library tile; a running, queued or failed transfer wins over [idle]. */
@Composable
internal fun RowScope.TileCaption(title: String, transfer: DownloadState?, idle: String) {
    // weight(1f) gives the text all width the menu button leaves, so long titles ellipsize instead
    // of pushing the button out.
    Column(Modifier.weight(1f)) {
        Text(title, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
        Text(
            when {
                // The order sets precedence: error, then queued, then busy. Example: error with a
                // blank message shows "Ошибка передачи"; a state neither errored, queued nor busy
                // shows idle.
                transfer?.error == true -> transfer.message.ifBlank { "Ошибка передачи" }
                transfer?.queued == true -> "В очереди"
                transfer?.busy == true -> transfer.message.ifBlank { "Передача…" }
                else -> idle
            },
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            color = if (transfer?.error == true) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
