package ru.velvolor.youtubeblack

import androidx.compose.runtime.DisposableEffectResult

private class PlaybackConnectionDisposable(
    private val playback: VideoPlaybackConnection,
) : DisposableEffectResult {
    /**
     * Closes the connection when the effect leaves composition or restarts.
     */
    override fun dispose() {
        playback.close()
    }
}
