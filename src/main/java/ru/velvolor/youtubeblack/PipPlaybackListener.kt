/*
 * Mirrors player state into the UI and picture-in-picture: play-when-ready changes update a state
 * flag, and every event batch refreshes the optional pip controller.
 */
package ru.velvolor.youtubeblack

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class PipPlaybackListener(
    private val pip: VideoPictureInPicture?,
    private val player: ExoPlayer,
    private val wantsPlay: MutableState<Boolean>,
) : Player.Listener {
    override fun onPlayWhenReadyChanged(newValue: Boolean, reason: Int) {
        wantsPlay.value = newValue
        pip?.updatePlayback(player)
    }

    /**
     * Uses the callback's player argument rather than the field; with a null pip this callback has
     * no effect.
     */
    override fun onEvents(player: Player, events: Player.Events) {
        pip?.updatePlayback(player)
    }
}
