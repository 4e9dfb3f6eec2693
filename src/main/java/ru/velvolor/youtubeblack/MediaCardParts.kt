/*
 * Draws the two halves of a card for a stored video or audio item: an overlay stacked over the
 * thumbnail area and a row with the title, subtitle, transfer caption and an overflow menu. Both
 * halves read the same LocalVideo and nullable DownloadState. A busy transfer therefore shows as a
 * progress ring in the overlay and hides the duration chip there, while the menu's transfer entry
 * becomes a stop action. Menu visibility lives in a MutableState owned by the caller, and each
 * menu item closes the menu before running its callback. transferCaption supplies the same status
 * wording to the row text and to the overlay icon.
 */
package ru.velvolor.youtubeblack

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Children of the Box are drawn in call order, so the thumbnail comes first and every badge and
 * chip drawn after it sits on top of it.
 */
@Composable
private fun BoxScope.mediaCardOverlay(
    selectionMode: Boolean,
    selected: Boolean,
    showLabel: Boolean,
    video: LocalVideo,
    scheme: ColorScheme,
    isOnDevice: Boolean,
    downloadState: DownloadState?,
    thumbnail: State<Bitmap?>,
) {
    // Reading thumbnail.value inside composition makes the overlay recompose when a bitmap arrives
    // later; Crop fills the whole box and trims the edges rather than letterboxing.
    thumbnail.value?.let {
        Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
    }
    // The selection badge and the library label both use TopStart, and the label is skipped in
    // selection mode, so the two never overlap.
    if (selectionMode) SelectionBadge(selected, Modifier.align(Alignment.TopStart))
    if (showLabel && !selectionMode && !video.isAudio) {
        Surface(
            shape = RoundedCornerShape(8.dp),
            color = scheme.surface,
            modifier = Modifier.align(Alignment.TopStart).padding(8.dp),
        ) {
            Symbol(Glyph.Library, null, Modifier.padding(4.dp).size(16.dp))
        }
    }
    if (!selectionMode) {
        // onServer is passed as a constant true, so the cloud mark always shows and the phone mark
        // is added only when isOnDevice is set.
        VideoStorageBadge(true, isOnDevice, Modifier.align(Alignment.TopEnd).padding(8.dp))
    }
    // Audio items get no overlay indicator; their transfer state appears only as text in the row.
    if (!video.isAudio && downloadState != null) {
        ServerTransferIndicator(
            state = downloadState,
            modifier = Modifier.align(Alignment.BottomStart).padding(8.dp),
        )
    }
    // The placeholder glyph is centred only while no bitmap is loaded, using the music glyph for
    // audio and the library glyph otherwise, at half alpha.
    if (thumbnail.value == null) {
        Symbol(
            if (video.isAudio) Glyph.Music else Glyph.Library,
            null,
            Modifier.align(Alignment.Center).size(36.dp),
            scheme.onPrimaryContainer.copy(alpha = 0.5f),
        )
    }
    // The duration chip yields the bottom of the card to a busy transfer and is skipped for zero
    // duration. The duration is multiplied by 1_000L, so a duration of 95 reaches videoTime as the
    // Long 95_000. The chip is black at 0xCC alpha with white text.
    if (!video.isAudio && (downloadState == null || !downloadState.busy) && video.duration > 0) {
        Surface(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(8.dp),
            color = Color(0xCC000000),
            contentColor = Color.White,
            shape = RoundedCornerShape(4.dp),
        ) {
            Text(
                text = videoTime(video.duration * 1_000L),
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * The text column takes weight(1f), so it absorbs the spare width and the 48 dp menu button keeps
 * its size. A tap on the column opens the item and a long press goes to onLongClick.
 */
@Composable
private fun RowScope.mediaCardRow(
    onLongClick: () -> Unit,
    onClick: () -> Unit,
    video: LocalVideo,
    scheme: ColorScheme,
    downloadState: DownloadState?,
    selectionMode: Boolean,
    haptics: UiHaptics,
    menuExpanded: MutableState<Boolean>,
    canShare: Boolean,
    onShare: () -> Unit,
    canMoveToFolder: Boolean,
    onMoveToFolder: () -> Unit,
    favoriteAction: PrnFavoriteAction,
    isFavorite: Boolean,
    storedOnDevice: Boolean,
    onToggleStorage: () -> Unit,
    onRename: () -> Unit,
    onServerTransfer: () -> Unit,
    pinned: Boolean,
    onTogglePin: () -> Unit,
    onDelete: () -> Unit,
) {
    Column(
        Modifier
            .weight(1f)
            .combinedClickable(onLongClick = onLongClick, onClick = onClick)
            .padding(vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        Text(
            video.title,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Medium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // Blank parts are dropped before joining. An author "Ann" on an audio item of 200 gives
        // "Ann · " followed by videoTime(200_000); for a video only the author remains, and if
        // both parts drop the result is empty.
        val subtitle = listOfNotNull(
            video.author.takeIf { it.isNotBlank() },
            videoTime(video.duration * 1_000L).takeIf { video.isAudio && video.duration > 0 },
        ).joinToString(" · ")
        // An empty subtitle adds no line, so the card does not gain a blank gap.
        if (subtitle.isNotBlank()) {
            Text(
                subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = scheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // For audio, any transfer state is captioned here, because the overlay shows none. For
        // video, the overlay already marks the state, so text appears only while the transfer is
        // queued or waiting for the network. An error turns the caption red.
        if (downloadState != null && (video.isAudio || downloadState.queued || downloadState.waitingNetwork)) {
            Text(
                transferCaption(downloadState),
                style = MaterialTheme.typography.labelSmall,
                color = if (downloadState.error) scheme.error else scheme.primary,
            )
        }
    }
    Box {
        // In selection mode the button does not open the menu; it forwards to onLongClick and
        // shows a check glyph. The coach anchor key includes the video id, so each card gets its
        // own key.
        IconButton(
            onClick = {
                if (selectionMode) {
                    onLongClick()
                } else {
                    haptics.selection()
                    menuExpanded.value = true
                }
            },
            modifier = Modifier.size(48.dp).coachAnchor("card_local_${video.id}"),
        ) {
            Symbol(
                if (selectionMode) Glyph.Check else Glyph.More,
                null,
                Modifier.size(22.dp),
            )
        }
        // Opening and closing the menu both go through menuExpanded, so the caller's state is the
        // only source of truth for whether it is shown.
        ExpressiveMenu(
            expanded = menuExpanded.value,
            onDismissRequest = {
                menuExpanded.value = false
            },
        ) {
            // Sharing is offered only for video.
            if (canShare && !video.isAudio) {
                ExpressiveMenuItem(Glyph.Share, "Поделиться", onClick = {
                    menuExpanded.value = false
                    onShare()
                })
            }
            if (canMoveToFolder) {
                ExpressiveMenuItem(Glyph.Folder, "Перенести в папку...", onClick = {
                    menuExpanded.value = false
                    onMoveToFolder()
                })
            }
            ExpressiveMenuItem(
                if (video.isAudio) Glyph.Music else Glyph.Library,
                "Открыть",
                onClick = { menuExpanded.value = false; onClick() },
            )
            ExpressiveMenuItem(
                Glyph.Star,
                if (isFavorite) "Удалить из избранного" else "Добавить в избранное",
                onClick = {
                    menuExpanded.value = false
                    haptics.selection()
                    favoriteAction.toggle()
                },
            )
            // The label names the opposite of the current storage, so a copy kept on the device
            // offers the archive and vice versa.
            ExpressiveMenuItem(
                Glyph.Archive,
                if (storedOnDevice) "Сохранить в архиве" else "Сохранить в устройстве",
                onClick = { menuExpanded.value = false; onToggleStorage() },
            )
            ExpressiveMenuItem(
                Glyph.Pencil,
                if (video.isAudio) "Переименовать аудио" else "Переименовать видео",
                onClick = { menuExpanded.value = false; onRename() },
            )
            // The same item stops a busy transfer or starts a fresh one. Both cases call
            // onServerTransfer, so that callback has to decide from the current state.
            ExpressiveMenuItem(
                if (downloadState?.busy == true) Glyph.Cancel else Glyph.RefreshFile,
                if (downloadState?.busy == true) "Остановить серверную загрузку" else "Загрузить с сервера заново",
                onClick = {
                    menuExpanded.value = false
                    onServerTransfer()
                },
            )
            // Pinned and unpinned items differ only in glyph and label; both call onTogglePin.
            if (pinned) {
                ExpressiveMenuItem(
                    Glyph.Close,
                    "Открепить из News Feed",
                    onClick = { menuExpanded.value = false; onTogglePin() },
                )
            } else {
                ExpressiveMenuItem(
                    Glyph.Pin,
                    "Закрепить в News Feed",
                    onClick = { menuExpanded.value = false; onTogglePin() },
                )
            }
            ExpressiveMenuItem(Glyph.Trash, "Удалить с сервера", onClick = {
                menuExpanded.value = false
                onDelete()
            }, destructive = true)
        }
    }
}

// One menu row: glyph, label and action; a destructive row is drawn in the error color.
@Composable
private fun ExpressiveMenuItem(glyph: Glyph, label: String, onClick: () -> Unit, destructive: Boolean = false) {
    // Color.Unspecified lets the label keep the menu's default text color.
    val color = if (destructive) MaterialTheme.colorScheme.error else Color.Unspecified
    DropdownMenuItem(
        text = { Text(label, color = color) },
        onClick = onClick,
        leadingIcon = { Symbol(glyph, null, tint = if (destructive) color else LocalContentColor.current) },
    )
}

// Where the file lives: a cloud for the server copy, a phone for the copy on this device.
@Composable
private fun VideoStorageBadge(onServer: Boolean, onDevice: Boolean, modifier: Modifier) {
    Surface(shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.surface, modifier = modifier) {
        Row(Modifier.padding(4.dp)) {
            if (onServer) Symbol(Glyph.Cloud, "На сервере", Modifier.size(16.dp))
            if (onDevice) Symbol(Glyph.Phone, "На телефоне", Modifier.size(16.dp))
        }
    }
}

// Progress ring of a running server transfer; otherwise its upload or failure mark.
@Composable
private fun ServerTransferIndicator(state: DownloadState, modifier: Modifier) {
    Surface(shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.surface, modifier = modifier) {
        if (state.busy) {
            // Progress is passed as a lambda, so the ring reads state.progress each time it draws.
            CircularProgressIndicator(progress = { state.progress }, modifier = Modifier.padding(4.dp).size(16.dp), strokeWidth = 2.dp)
        } else {
            Symbol(if (state.error) Glyph.Cancel else Glyph.Upload, transferCaption(state), Modifier.padding(4.dp).size(16.dp))
        }
    }
}

// The transfer's own message, or a short word for its state when it has none.
private fun transferCaption(state: DownloadState): String = state.message.ifBlank {
    // These checks run only when the message is blank, and their order sets priority: an error
    // beats queued, which beats waiting for the network. The fallback truncates, so a progress of
    // 0.427 shows as "42%".
    when {
        state.error -> "Ошибка отправки"
        state.queued -> "В очереди"
        state.waitingNetwork -> "Ждёт сеть"
        else -> "${(state.progress * 100).toInt()}%"
    }
}
