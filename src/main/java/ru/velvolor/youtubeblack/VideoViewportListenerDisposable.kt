/*
 * Compose effect result that removes the viewport listener from the player when the effect leaves
 * composition.
 */
package ru.velvolor.youtubeblack

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class VideoViewportListenerDisposable(
    private val player: ExoPlayer,
    private val listener: VideoViewportPlayerListener,
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
    }
}
