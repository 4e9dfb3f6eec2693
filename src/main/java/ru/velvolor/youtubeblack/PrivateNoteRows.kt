/*
 * Draws single rows of the notes panel, one for a text note and one for a voice note. Both are
 * stateless apart from a remembered flag for whether their menu is open; every action goes out
 * through a callback. The enabled flag disables the row's buttons, and the voice row also needs
 * scrubEnabled before its slider responds.
 */
package ru.velvolor.youtubeblack

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** One text note: its time (tap to seek the video there), its text and an edit/delete menu. */
@Composable
internal fun PrivateNoteItem(
    note: PrivateNote,
    onSeek: (Long) -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onMenu: () -> Unit,
    enabled: Boolean,
) {
    // Each row keeps its own menu flag, so opening one note's menu leaves the others closed.
    var menu by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Column(Modifier.weight(1f)) {
            // A note without a position shows only its text, with no seek button.
            note.positionMs?.let { position ->
                TextButton(onClick = { onSeek(position) }) { Text(commentVideoTimeInput(position)) }
            }
            Text(note.text, style = MaterialTheme.typography.bodyMedium)
        }
        Box {
            // onMenu runs before the menu opens, letting the caller react to the menu being
            // opened.
            IconButton(onClick = { onMenu(); menu = true }, enabled = enabled) {
                ComposableSingletons.PrivateNotesUiKt.commentActionsIcon()
            }
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                // The menu is closed before the callback runs, so it does not stay open while
                // editing starts.
                DropdownMenuItem(
                    text = ComposableSingletons.PrivateNotesUiKt.editLabel,
                    leadingIcon = ComposableSingletons.PrivateNotesUiKt.editIcon,
                    onClick = { menu = false; onEdit() },
                    enabled = enabled,
                )
                // Delete follows the same order: close the menu, then call onDelete.
                DropdownMenuItem(
                    text = ComposableSingletons.PrivateNotesUiKt.deleteLabel,
                    leadingIcon = ComposableSingletons.PrivateNotesUiKt.deleteIcon,
                    onClick = { menu = false; onDelete() },
                    enabled = enabled,
                )
            }
        }
    }
}

/**
 * One voice note: play/pause, its time in the video (tap to seek there), a scrub bar while it is
 * the loaded recording, and a delete menu.
 */
@Composable
internal fun VoiceNoteItem(
    positionMs: Long,
    durationMs: Long,
    playing: Boolean,
    playerPositionMs: Long,
    loading: Boolean,
    error: String,
    onPlayPause: () -> Unit,
    onScrub: (Long) -> Unit,
    onJump: (Long) -> Unit,
    onDelete: () -> Unit,
    enabled: Boolean,
    scrubEnabled: Boolean,
) {
    // Remembered per row, as in the text note row.
    var menu by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // While loading, a spinner takes the icon's place; the button itself stays enabled.
        IconButton(onClick = onPlayPause, enabled = enabled) {
            if (loading) {
                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            } else {
                Symbol(
                    if (playing) Glyph.Pause else Glyph.Play,
                    if (playing) "Пауза" else "Слушать",
                )
            }
        }
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Jumps the video to the note's time, separate from the recording's own position
                // shown beside it.
                TextButton(onClick = { onJump(positionMs) }) { Text(commentVideoTimeInput(positionMs)) }
                Text(
                    "${commentVideoTimeInput(playerPositionMs)} / ${commentVideoTimeInput(durationMs)}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Example: durationMs 30000 and playerPositionMs 31000 give a value of 30000; a
            // duration of 0 gives the range 0..1, so the slider never gets an empty range. onScrub
            // receives the float cut to a Long.
            Slider(
                value = playerPositionMs.coerceIn(0L, durationMs.coerceAtLeast(0L)).toFloat(),
                onValueChange = { onScrub(it.toLong()) },
                valueRange = 0f..durationMs.coerceAtLeast(1L).toFloat(),
                enabled = enabled && scrubEnabled,
            )
            // The error text appears under the slider only when it is non-empty.
            if (error.isNotEmpty()) {
                Text(error, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
            }
        }
        Box {
            // Only the button that opens the menu is gated by enabled; the delete item has no
            // enabled flag of its own.
            IconButton(onClick = { menu = true }, enabled = enabled) { ComposableSingletonsVoiceNotesUi.moreIcon() }
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                DropdownMenuItem(
                    text = ComposableSingletonsVoiceNotesUi.deleteText,
                    leadingIcon = ComposableSingletonsVoiceNotesUi.deleteIconNoDescription,
                    onClick = { menu = false; onDelete() },
                )
            }
        }
    }
}
