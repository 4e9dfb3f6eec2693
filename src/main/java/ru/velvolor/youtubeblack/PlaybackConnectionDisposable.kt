/*
 * Closes a VideoPlaybackConnection when its DisposableEffect is disposed, tying connection
 * lifetime to composition.
 */
package ru.velvolor.youtubeblack

import androidx.compose.runtime.DisposableEffectResult

internal class PlaybackConnectionDisposable(
    private val playback: VideoPlaybackConnection,
) : DisposableEffectResult {
    override fun dispose() {
        playback.close()
    }
}
