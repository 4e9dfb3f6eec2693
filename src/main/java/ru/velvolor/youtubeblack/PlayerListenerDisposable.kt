/*
 * Removes a SubtitleAndErrorListener from its ExoPlayer on disposal, so the listener stops writing
 * Compose state after its effect ends.
 */
package ru.velvolor.youtubeblack

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerListenerDisposable(
    private val player: ExoPlayer,
    private val listener: SubtitleAndErrorListener,
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
    }
}
