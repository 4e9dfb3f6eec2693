/*
 * Wraps videoViewportToggle as a no-argument function, so it can be passed wherever a () -> Unit
 * is expected, with the same player and state as a double tap.
 */
package ru.velvolor.youtubeblack

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

internal class VideoViewportToggleAction(
    private val interactionsEnabled: Boolean,
    private val feedback: UiHaptics,
    private val player: ExoPlayer,
    private val controls: MutableState<Boolean>,
    private val interaction: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        videoViewportToggle(interactionsEnabled, feedback, player, controls, interaction)
    }
}
