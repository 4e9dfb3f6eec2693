/*
 * Reacts to player events for one video: each track change re-applies the chosen subtitle, and a
 * playback error is logged and turned into a fixed user-facing message.
 */
package ru.velvolor.youtubeblack

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.PlaybackException
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

internal class SubtitleAndErrorListener(
    private val player: ExoPlayer,
    private val currentSubtitleKey: State<String>,
    private val error: MutableState<String>,
) : androidx.media3.common.Player.Listener {
    override fun onTracksChanged(tracks: Tracks) {
        // Reads the key at callback time, so the latest selection is applied whenever tracks
        // arrive or change.
        SubtitlePlayback.select(player, currentSubtitleKey.value)
    }

    override fun onPlayerError(e: PlaybackException) {
        Log.e("VideoPlayer", "Playback failed", e)
        // Overwrites any earlier message; the exception itself is only logged.
        error.value = "Не удалось воспроизвести видео на этом устройстве."
    }
}
