/*
 * Renders the music player in two forms, a mini bar and a bottom sheet, from a `MusicState`
 * snapshot. Each button sends a command to `MusicPlayback` and shows nothing on its own. The new
 * state then flows back in as a fresh `state` parameter. Both players decode the cover on the IO
 * dispatcher through `produceState`, keyed on `state.cover`, so it shows a placeholder until the
 * bitmap arrives. The sheet keeps two pieces of local UI state, the menu flag and the in-progress
 * slider drag. `musicTime` formats millisecond positions for its labels.
 */
package ru.velvolor.youtubeblack

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Cover placeholder for a track without artwork. */
@Composable
fun EmptyMusicCover(modifier: Modifier = Modifier) {
    // The clip comes before the background, so the fill is painted inside the rounded 12dp corners
    // rather than as a square.
    Box(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center,
        content = ComposableSingletonsMusicPlayerUi.artworkIcon,
    )
}

/**
 * The collapsed music player above the bottom bar: cover, track, play/pause and next. A tap on the
 * bar calls [onOpen], which shows [MusicPlayerSheet].
 */
@Composable
fun MusicMiniPlayer(state: MusicState, onOpen: () -> Unit, modifier: Modifier = Modifier) {
    val haptics = rememberUiHaptics()
    // This starts as null and restarts whenever `state.cover` changes, so a track change briefly
    // shows the empty cover until `loadCover` returns.
    val cover by produceState<Bitmap?>(null, state.cover) {
        value = withContext(Dispatchers.IO) { loadCover(state) }
    }
    // The whole surface opens the player, but the two icon buttons inside handle their own taps,
    // so play/pause and next do not also trigger `onOpen`.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .pencilOutline()
            .clickable(onClickLabel = "Открыть плеер", onClick = onOpen),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The delegated `cover` cannot be smart-cast, so it is copied into a local value to
            // let the null check narrow it to `Bitmap`.
            val bitmap = cover
            if (bitmap != null) {
                Image(bitmap.asImageBitmap(), null, Modifier.size(44.dp).clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.Crop)
            } else {
                ComposableSingletonsMusicPlayerUi.emptyCover(Modifier.size(44.dp))
            }
            // Weight 1 gives the text all leftover width, so both trailing icon buttons stay at
            // full size and long titles ellipsize instead.
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(state.title.ifBlank { "Без названия" }, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
                if (state.artist.isNotBlank()) Text(
                    state.artist,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The icon does not flip here; it follows `state.playing` once `MusicPlayback` reports
            // the new state.
            IconButton(onClick = { haptics.selection(); MusicPlayback.toggle() }) {
                ComposableSingletonsMusicPlayerUi.playPauseIcon(state.playing)
            }
            IconButton(onClick = { haptics.selection(); MusicPlayback.next() }, content = ComposableSingletonsMusicPlayerUi.nextTrackIcon)
        }
    }
}

/** The expanded music player: cover, track, position and transport controls of [MusicPlayback]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MusicPlayerSheet(state: MusicState, onDismiss: () -> Unit) {
    val haptics = rememberUiHaptics()
    // Skipping the partial state makes the sheet open straight to full height.
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The cover is decoded off the main thread and again only when the track's cover changes.
    val cover by produceState<Bitmap?>(null, state.cover) {
        value = withContext(Dispatchers.IO) { loadCover(state) }
    }
    var menu by remember { mutableStateOf(false) }
    // While the thumb is dragged the slider shows the drag, and the seek happens on release.
    var dragging by remember { mutableStateOf<Float?>(null) }
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheet) {
        Column(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 24.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { haptics.selection(); onDismiss() }, content = ComposableSingletonsMusicPlayerUi.closePlayerIcon)
                Spacer(Modifier.weight(1f))
                // PRN tracks get the PRN favorite button, with a blank collection key passed as
                // null. Other tracks show a favorite button only when `favoriteKey` is non-blank,
                // and otherwise show none.
                if (state.isPrn) PrnFavoriteButton(state.collectionKey.ifBlank { null })
                else if (state.favoriteKey.isNotBlank()) FavoriteButton(state.favoriteKey)
                Box {
                    IconButton(onClick = { menu = true }, content = ComposableSingletonsMusicPlayerUi.playerActionsIcon)
                    ExpressiveMenu(menu, { menu = false }) {
                        // Stop closes the menu, plays the confirm haptic and stops playback. It
                        // then dismisses the sheet as well, so the sheet is never left showing a
                        // stopped player.
                        DropdownMenuItem(
                            text = ComposableSingletonsMusicPlayerUi.stopText,
                            onClick = {
                                menu = false
                                haptics.confirm()
                                MusicPlayback.stop()
                                onDismiss()
                            },
                            leadingIcon = ComposableSingletonsMusicPlayerUi.stopIcon,
                        )
                    }
                }
            }
            val bitmap = cover
            // The image and the placeholder share this square modifier, capped at 320dp wide, so
            // the layout keeps its size when the cover finishes loading.
            val coverModifier = Modifier.widthIn(max = 320.dp).fillMaxWidth().aspectRatio(1f)
            if (bitmap != null) {
                Image(
                    bitmap.asImageBitmap(),
                    null,
                    coverModifier.clip(RoundedCornerShape(12.dp)),
                    contentScale = ContentScale.Crop,
                )
            } else {
                ComposableSingletonsMusicPlayerUi.playerEmptyCover(coverModifier)
            }
            Column(Modifier.fillMaxWidth()) {
                Text(
                    state.title.ifBlank { "Без названия" },
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleMedium,
                )
                if (state.artist.isNotBlank()) Text(
                    state.artist,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // The floor of 1 keeps the slider range from collapsing to 0f..0f. A duration of 0
            // gives 0f..1f, and the slider is then disabled below.
            val duration = state.duration.coerceAtLeast(1L).toFloat()
            // Position is capped at duration so the value stays inside the range. For example,
            // position 200000 with duration 180000 shows 180000, and an unknown duration of 0 pins
            // the thumb at 0.
            Slider(
                value = dragging ?: state.position.coerceAtMost(state.duration).toFloat(),
                onValueChange = { dragging = it },
                onValueChangeFinished = {
                    dragging?.let { MusicPlayback.seek(it.toLong()) }
                    dragging = null
                },
                valueRange = 0f..duration,
                enabled = state.duration > 0,
            )
            Row(Modifier.fillMaxWidth()) {
                // During a drag the left label shows the target time rather than the current
                // playback position.
                Text(musicTime(dragging?.toLong() ?: state.position), style = MaterialTheme.typography.labelSmall)
                Spacer(Modifier.weight(1f))
                Text(musicTime(state.duration), style = MaterialTheme.typography.labelSmall)
            }
            // The error line appears only when `state.error` is non-blank, and takes no space
            // otherwise.
            if (state.error.isNotBlank()) Text(
                state.error,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(24.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = { haptics.selection(); MusicPlayback.previous() }, content = ComposableSingletonsMusicPlayerUi.previousTrackIcon)
                // Play/pause is the filled 64dp button between the 48dp previous and next buttons,
                // spaced 24dp apart.
                FilledIconButton(
                    onClick = { haptics.selection(); MusicPlayback.toggle() },
                    modifier = Modifier.size(64.dp),
                ) { ComposableSingletonsMusicPlayerUi.playPauseIcon(state.playing) }
                IconButton(onClick = { haptics.selection(); MusicPlayback.next() }, content = ComposableSingletonsMusicPlayerUi.playerNextTrackIcon)
            }
            Spacer(Modifier.size(8.dp))
        }
    }
}

// 65_000 ms gives "1:05"; an hour or more adds the hours: "1:00:00".
private fun musicTime(ms: Long): String {
    // Negative input is clamped to 0, and integer division drops leftover milliseconds. For
    // example, 3725999 ms gives 3725 s, which is 1 h, 2 min and 5 s.
    val total = ms.coerceAtLeast(0L) / 1000L
    val hours = total / 3600
    val minutes = total % 3600 / 60
    val seconds = total % 60
    // Minutes are zero-padded only after an hour, so 5000 ms gives "0:05" and 3725999 ms gives
    // "1:02:05". Minutes never reach 60 because whole hours are split out first.
    return if (hours > 0) "%d:%02d:%02d".format(hours, minutes, seconds) else "%d:%02d".format(minutes, seconds)
}
