/*
 * Compose effect cleanup that, on dispose, detaches the lifecycle observer, releases the ExoPlayer
 * and then tells StorageActivity the video has closed.
 */
package ru.velvolor.youtubeblack

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.exoplayer.ExoPlayer

class CommentVideoPreviewDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val player: ExoPlayer
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        player.release()
        StorageActivity.videoClosed()
    }
}
