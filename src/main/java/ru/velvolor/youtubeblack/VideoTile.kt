/*
 * Renders one library tile for a local file: a card with a cover box on top and a row of caption
 * and actions below. VideoTile gathers the state: favourite status from the shared Favorites set
 * or, for restricted files, from a private collection, plus a thumbnail loaded on the IO
 * dispatcher and the flag that opens the menu. It hands that state to videoTileMediaCard for the
 * cover and to videoTileActions for the row, and MediaCardLayout arranges the two. A tap plays the
 * file or toggles selection depending on selectionMode, and a long press calls onSelect. Every
 * menu entry closes the menu before its action runs.
 */
package ru.velvolor.youtubeblack

import android.graphics.Bitmap
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Optional callbacks shape the menu: onCollection, onRemoveCollection and onAudio add entries only
 * when they are given, and the upload entry disappears when onUpload is null and onServer is
 * false. transferBusy disables the subtitles, delete and upload entries. transfer drives the
 * progress bar, the upload label and the pause or discard entry.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun VideoTile(
    video: LocalVideo,
    onPlay: () -> Unit,
    onDelete: () -> Unit,
    onShare: () -> Unit,
    onUpload: (() -> Unit)? = null,
    onSubtitles: () -> Unit,
    onServer: Boolean = false,
    transferBusy: Boolean = false,
    transfer: DownloadState? = null,
    selected: Boolean = false,
    selectionMode: Boolean = false,
    onSelect: () -> Unit = {},
    onSend: () -> Unit = {},
    shareEnabled: Boolean = true,
    privateCollectionKey: String? = null,
    onCollection: (() -> Unit)? = null,
    onRemoveCollection: (() -> Unit)? = null,
    onAudio: (() -> Unit)? = null,
) {
    // The scheme is read once here and passed down, because the private helpers take it as a
    // parameter.
    val scheme = MaterialTheme.colorScheme
    val haptics = rememberUiHaptics()
    // Keyed on selectionMode so a tap toggles selection while selecting and plays otherwise.
    // Haptic feedback fires only on play.
    val onClick = remember(selectionMode, onSelect, onPlay, haptics) {
        {
            if (selectionMode) {
                onSelect()
            } else {
                haptics.selection()
                onPlay()
            }
        }
    }
    // Collected as state, so a change anywhere in Favorites recomposes the tile and refreshes the
    // heart.
    val favorites by Favorites.entries.collectAsState()
    // Decides where the favourite state comes from and whether the favourite button needs the
    // private collection to be enabled.
    val protectedFile = PrnAccess.isRestricted(video)
    // Only restricted files get a private favorite. Without an explicit key, the key is derived
    // from the video and the current credentials' owner, which may be null.
    val privateFavorite = if (protectedFile) {
        // A key passed in by the caller takes precedence over the one derived from the video.
        rememberPrnFavorite(privateCollectionKey ?: PrnCollectionKeys.local(video, CloudLibrary.credentials()?.owner))
    } else null
    // Restricted files read their favorite state from the private collection, never from the
    // shared Favorites set.
    val favorite = if (privateFavorite != null) privateFavorite.selected else favorites.contains(video.id)
    // Plain remember with no key, so this starts false whenever the tile enters composition.
    val selectedState = remember { mutableStateOf(false) }
    // Смена аккаунта, как и смена файла, заново строит миниатюру.
    val accountChange by Account.changes.collectAsState()
    // Holds null until the IO-thread load finishes, so the cover must handle a missing bitmap.
    val thumbnail = produceState<Bitmap?>(null, video.file.absolutePath, video.file.lastModified(), accountChange) {
        // When any key changes, the previous bitmap stays on screen until this assignment replaces
        // it; a null result shows the fallback cover.
        value = withContext(Dispatchers.IO) { localThumbnail(video) }
    }
    val isAudio = video.isAudio

    // selectedState is passed to videoTileActions as menuOpen, so it controls the dropdown, not
    // tile selection, which comes from the selected parameter. The click label joins a verb and
    // the title; for example, an audio file outside selection mode is read as "Слушать" followed
    // by its title.
    MediaCardLayout(
        isAudio = isAudio,
        modifier = Modifier
            .combinedClickable(
                onLongClickLabel = "Выделить",
                onLongClick = onSelect,
                onClickLabel = "${if (selectionMode) "Выделить" else if (video.isAudio) "Слушать" else "Смотреть"} ${video.title}",
                onClick = onClick,
            ),
        selected = selected,
        cover = {
            videoTileMediaCard(selectionMode, selected, favorite, video, scheme, onServer, transfer, thumbnail, this)
        },
        actions = {
            videoTileActions(onSelect, onClick, video, scheme, transfer, selectionMode, haptics, selectedState, transferBusy, onSend, shareEnabled, onDelete, privateFavorite, favorite, protectedFile, onCollection, onRemoveCollection, onUpload, onServer, onSubtitles, onShare, onAudio, this)
        },
    )
}

/** Карточка плитки: обложка сверху, под ней строка с названием и действиями. */
@Composable
private fun MediaCardLayout(
    isAudio: Boolean,
    modifier: Modifier,
    selected: Boolean,
    cover: @Composable BoxScope.() -> Unit,
    actions: @Composable RowScope.() -> Unit,
) {
    // The caller's modifier, which carries the click handling, is appended after the width and
    // outline. A selected tile switches to secondaryContainer.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .pencilOutline()
            .then(modifier),
        shape = MaterialTheme.shapes.medium,
        color = if (selected) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Column {
            Box(
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(if (isAudio) 1f else 16f / 9f)
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center,
                content = cover,
            )
            Row(
                Modifier.padding(start = 10.dp, top = 6.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                content = actions,
            )
        }
    }
}

// Cover of a local tile: the thumbnail, or a music/video mark with the title while there is none.
@Composable
private fun videoTileMediaCard(
    selectionMode: Boolean,
    selected: Boolean,
    favorite: Boolean,
    video: LocalVideo,
    scheme: ColorScheme,
    onServer: Boolean,
    transfer: DownloadState?,
    thumbnail: State<Bitmap?>,
    scope: BoxScope,
) = with(scope) {
    val bitmap = thumbnail.value
    if (bitmap != null) {
        // Crop fills the whole box, trimming the edges of a thumbnail whose shape differs from the
        // box.
        Image(bitmap.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
    } else {
        Column(Modifier.padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // The fallback picks a music or play glyph from isAudio, so it matches the cover's
            // aspect ratio.
            Symbol(if (video.isAudio) Glyph.Music else Glyph.Play, null, Modifier.size(32.dp), scheme.onSurfaceVariant)
            Text(
                video.title,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Center,
                color = scheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
    // Each mark has its own position: selection at top end, favourite at top start, server at
    // bottom end, progress at bottom centre.
    if (selectionMode) Symbol(
        if (selected) Glyph.Check else Glyph.Add,
        if (selected) "Выбрано" else "Не выбрано",
        Modifier.align(Alignment.TopEnd).padding(6.dp),
    )
    if (favorite) Symbol(Glyph.Favorite, "В избранном", Modifier.align(Alignment.TopStart).padding(6.dp).size(18.dp))
    if (onServer) Symbol(Glyph.Cloud, "Есть на сервере", Modifier.align(Alignment.BottomEnd).padding(6.dp).size(18.dp))
    // Progress is passed as a lambda, so PencilProgress reads the current value itself.
    if (transfer?.busy == true) PencilProgress({ transfer.progress }, Modifier.align(Alignment.BottomCenter))
}

// Title, status and the actions of a local tile: favourite, share and a menu with the rest.
@Composable
private fun videoTileActions(
    onSelect: () -> Unit,
    onClick: () -> Unit,
    video: LocalVideo,
    scheme: ColorScheme,
    transfer: DownloadState?,
    selectionMode: Boolean,
    haptics: UiHaptics,
    menuOpen: MutableState<Boolean>,
    transferBusy: Boolean,
    onSend: () -> Unit,
    shareEnabled: Boolean,
    onDelete: () -> Unit,
    privateFavorite: PrnFavoriteAction?,
    favorite: Boolean,
    protectedFile: Boolean,
    onCollection: (() -> Unit)?,
    onRemoveCollection: (() -> Unit)?,
    onUpload: (() -> Unit)?,
    onServer: Boolean,
    onSubtitles: () -> Unit,
    onShare: () -> Unit,
    onAudio: (() -> Unit)?,
    scope: RowScope,
) = with(scope) {
    // The status line is "На телефоне и на сервере" when the file is on the server; otherwise it
    // is the author, or "На телефоне" when the author is blank.
    TileCaption(video.title, transfer, if (onServer) "На телефоне и на сервере" else video.author.ifBlank { "На телефоне" })
    // Restricted files toggle their private favorite; the rest use the shared Favorites set.
    IconButton(
        onClick = {
            if (favorite) haptics.selection() else haptics.confirm()
            if (protectedFile) privateFavorite?.toggle?.invoke() else Favorites.toggle(video.id)
        },
        enabled = !selectionMode && (!protectedFile || privateFavorite?.enabled == true),
    ) {
        // The icon and label follow favorite, so the label names the action a tap will take.
        // Removing plays the selection haptic and adding plays the confirm haptic.
        Symbol(if (favorite) Glyph.Favorite else Glyph.FavoriteBorder, if (favorite) "Убрать из избранного" else "В избранное")
    }
    // Sharing is disabled while selecting and whenever the caller sets shareEnabled to false.
    IconButton(onClick = onShare, enabled = !selectionMode && shareEnabled) {
        Symbol(Glyph.Share, "Поделиться")
    }
    // The Box anchors the dropdown to the more button.
    Box {
        // While selecting, the button selects the tile instead of opening the menu.
        IconButton(onClick = { if (selectionMode) onSelect() else { haptics.selection(); menuOpen.value = true } }, Modifier.coachAnchor("card_local_${video.id}")) {
            // The glyph changes to a check while selecting, matching what the button then does.
            Symbol(if (selectionMode) Glyph.Check else Glyph.More, "Действия с видео ${video.title}")
        }
        // Dismissing the menu, for example by tapping outside it, only clears the flag.
        ExpressiveMenu(menuOpen.value, { menuOpen.value = false }) {
            // A shared close action, so every LocalMenuItem hides the menu the same way.
            val close = { menuOpen.value = false }
            // The menu opens only outside selection mode, so onClick here plays the file.
            LocalMenuItem(if (video.isAudio) "Слушать" else "Смотреть", Glyph.Play, true, close, onClick)
            // Subtitles are disabled while a transfer is busy.
            LocalMenuItem("Субтитры", Glyph.Subtitles, !transferBusy, close, onSubtitles)
            if (onCollection != null) LocalMenuItem("В коллекцию", Glyph.Collection, true, close, onCollection)
            if (onRemoveCollection != null) LocalMenuItem("Убрать из коллекции", Glyph.Close, true, close, onRemoveCollection)
            // Extracting audio is offered only for files that are not already audio.
            if (onAudio != null && !video.isAudio) LocalMenuItem("Скачать аудио", Glyph.Headphones, true, close, onAudio)
            // Shown when an upload is possible or the file is already on the server. In the second
            // case the entry is present but disabled and reads "Уже на сервере". It is also
            // disabled while the transfer is busy or queued.
            if (onUpload != null || onServer) {
                DropdownMenuItem(
                    text = { videoTileStatusText(onServer, transfer) },
                    onClick = { videoTileOnClick(onUpload, menuOpen) },
                    leadingIcon = { videoTileIcon(onServer) },
                    enabled = onUpload != null && !onServer && !transferBusy && transfer?.busy != true && transfer?.queued != true,
                )
            }
            // A running or queued transfer is paused (the queue moves on), a paused one can be dropped.
            val owner = CloudLibrary.credentials()?.owner
            // Pausing or discarding needs both a transfer and a signed-in owner; without an owner,
            // neither entry appears.
            if (transfer != null && owner != null) {
                if (transfer.busy || transfer.queued) {
                    LocalMenuItem("Приостановить передачу", Glyph.Pause, true, close) { ServerTransferQueue.pause(owner, transfer.transferKey) }
                } else {
                    LocalMenuItem("Убрать передачу", Glyph.Delete, true, close) { PendingServerTransfers.discard(owner, transfer.transferKey) }
                }
            }
            // The torrent entry has no enabled condition, so it is available in every state.
            DropdownMenuItem(
                text = { Text("Раздавать торрентом") },
                onClick = { videoTileOnSecondItemClick(onSend, menuOpen) },
                leadingIcon = { Symbol(Glyph.Upload) },
            )
            // Delete is disabled while a transfer is busy.
            DropdownMenuItem(
                text = { Text("Удалить") },
                onClick = { videoTileOnThirdItemClick(onDelete, menuOpen) },
                leadingIcon = { Symbol(Glyph.Delete) },
                enabled = !transferBusy,
            )
        }
    }
}

// The menu closes before the action runs.
@Composable
private fun LocalMenuItem(label: String, glyph: Glyph, enabled: Boolean, close: () -> Unit, action: () -> Unit) {
    // The positional arguments are the text and onClick; onClick closes the menu first, then runs
    // the action.
    DropdownMenuItem(
        { Text(label) },
        { close(); action() },
        leadingIcon = { Symbol(glyph) },
        enabled = enabled,
    )
}
