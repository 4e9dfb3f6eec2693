/*
 * Detaches a PipPlaybackListener from its ExoPlayer when the owning DisposableEffect leaves
 * composition or restarts.
 */
package ru.velvolor.youtubeblack

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class PipListenerDisposable(
    private val player: ExoPlayer,
    private val listener: PipPlaybackListener,
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
    }
}
