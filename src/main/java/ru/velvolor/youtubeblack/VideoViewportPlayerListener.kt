/*
 * Copies the player's status into Compose state holders that the viewport UI recomposes from.
 * Every event batch rewrites all seven fields, not only the changed ones, so the states match the
 * player after each callback.
 */
package ru.velvolor.youtubeblack

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

internal class VideoViewportPlayerListener(
    private val playing: MutableState<Boolean>,
    private val wantsPlay: MutableState<Boolean>,
    private val ended: MutableState<Boolean>,
    private val buffering: MutableState<Boolean>,
    private val duration: MutableLongState,
    private val position: MutableLongState,
    private val speed: MutableFloatState,
) : Player.Listener {
    override fun onEvents(player: Player, events: Player.Events) {
        playing.value = player.isPlaying
        wantsPlay.value = player.playWhenReady
        ended.value = player.playbackState == Player.STATE_ENDED
        buffering.value = player.playbackState == Player.STATE_BUFFERING
        // Clamps to 0 because the player returns a negative duration while it is unknown.
        duration.longValue = player.duration.coerceAtLeast(0L)
        position.longValue = player.currentPosition
        speed.floatValue = player.playbackParameters.speed
    }
}
