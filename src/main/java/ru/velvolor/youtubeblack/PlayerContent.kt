/*
 * Wires one ExoPlayer and shared MutableState holders into a private-notes panel, a video viewport
 * and subtitle appearance controls. The notes panel's editing callback writes playerHiddenState,
 * and PlayerContent reads it to switch viewport interactions off while notes are edited. Subtitle
 * appearance changes, whether from the viewport's dialog or from SubtitleControlsContent, go into
 * the shared state first and are then saved through SubtitleAppearance.save.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.media3.exoplayer.ExoPlayer

@Composable
private fun PrivateNotesPanelContent(
    videoId: String,
    player: ExoPlayer,
    notesSeekGate: VoiceVideoGate,
    panelExpanded: Boolean,
    modifier: Modifier,
    lifecycle: Lifecycle,
    playerHiddenState: MutableState<Boolean>,
    privateNotesOpenState: MutableState<Boolean>,
) {
    // Declared as a var delegate so the editing callback writes straight into the shared state
    // that PlayerContent reads.
    var isPlayerHidden by playerHiddenState
    val privateNotesOpen by privateNotesOpenState
    // A timestamp jump counts as paused only when playWhenReady is false and the lifecycle is at
    // least RESUMED.
    PrivateNotesPanel(
        videoId = videoId,
        getCurrentPositionMs = { player.currentPosition },
        seekTo = { positionMs ->
            if (player.isCurrentMediaItemSeekable) {
                // A duration of zero or below (not yet known) becomes Long.MAX_VALUE, so only the
                // lower bound clamps. With a duration of 60000, a request of -500 seeks to 0 and
                // 90000 seeks to 60000. Non-seekable items ignore the request.
                val durationMs =
                    player.duration.takeIf { it > 0L } ?: Long.MAX_VALUE
                player.seekTo(positionMs.coerceIn(0L, durationMs))
            }
        },
        modifier = modifier,
        onJumpAboutToChangeState = { notesSeekGate.begin() },
        onJumpSettled = { settled -> notesSeekGate.finish(settled) },
        onEditingChanged = { editing -> isPlayerHidden = editing },
        onJumpPauseRequested = {
            player.pause()
            MusicPlayback.pause()
        },
        isCompactLayout = !panelExpanded,
        isPrivateNotesOpen = privateNotesOpen,
        isTimestampJumpPaused = {
            !player.playWhenReady &&
                lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        },
    )
}

/**
 * Shows the video viewport and, when captions settings are requested, a dialog that edits and
 * persists subtitle appearance.
 */
@Composable
private fun PlayerContent(
    player: ExoPlayer,
    videoId: String,
    title: String,
    isFs: Boolean,
    fullscreenState: VideoFullscreenState,
    showSubtitleAppearanceState: MutableState<Boolean>,
    modifier: Modifier,
    subtitleAppearanceState: MutableState<SubtitleAppearance>,
    playerHiddenState: MutableState<Boolean>,
    context: Context,
) {
    var subtitleAppearance by subtitleAppearanceState
    var showSubtitleAppearance by showSubtitleAppearanceState
    val isPlayerHidden by playerHiddenState

    val appearance = subtitleAppearance
    // The controls stay off while note editing has the player hidden.
    VideoViewport(
        player = player,
        title = title,
        status = "",
        appearance = appearance,
        fullscreen = isFs,
        fillViewport = isFs,
        showFullscreenToggle = true,
        onToggleFullscreen = { if (isFs) fullscreenState.exitFullscreen() else fullscreenState.enterFullscreen() },
        onViewportSizeChanged = {},
        modifier = Modifier.fillMaxSize().then(modifier),
        subtitleKey = videoId,
        interactionsEnabled = !isPlayerHidden,
        onCaptionSettings = { showSubtitleAppearance = true },
    )

    // Both Done and dismissing only clear the flag. Each pick is already applied and saved, so
    // there is no cancel path.
    if (showSubtitleAppearance) {
        // The state is updated first so the viewport recomposes with the new look, and then the
        // choice is persisted.
        val pickSubtitleAppearance: (SubtitleAppearance) -> Unit = { next ->
            subtitleAppearance = next
            SubtitleAppearance.save(context, next)
        }
        AlertDialog(
            onDismissRequest = { showSubtitleAppearance = false },
            confirmButton = {
                TextButton(onClick = { showSubtitleAppearance = false }) { Text("Done") }
            },
            title = { Text("Subtitle options") },
            text = { SubtitleAppearanceControls(subtitleAppearance, pickSubtitleAppearance) },
        )
    }
}

/**
 * Offers the same write-then-save subtitle editing as the dialog, without a dialog around it.
 */
@Composable
private fun SubtitleControlsContent(
    context: Context,
    subtitleAppearanceState: MutableState<SubtitleAppearance>,
) {
    var subtitleAppearance by subtitleAppearanceState
    // Caps the controls at 400dp tall and makes anything taller scroll.
    Column(
        modifier =
        Modifier
            .heightIn(max = 400.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        SubtitleAppearanceControls(
            value = subtitleAppearance,
            onChange = { next ->
                subtitleAppearance = next
                SubtitleAppearance.save(context, next)
            },
        )
    }
}
