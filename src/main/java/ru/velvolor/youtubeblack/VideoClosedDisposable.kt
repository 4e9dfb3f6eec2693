/*
 * Notifies StorageActivity that the video closed when its DisposableEffect is disposed.
 */
package ru.velvolor.youtubeblack

import androidx.compose.runtime.DisposableEffectResult

internal class VideoClosedDisposable() : DisposableEffectResult {
    override fun dispose() {
        StorageActivity.videoClosed()
    }
}
