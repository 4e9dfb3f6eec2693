/*
 * Compose disposal result that detaches a lifecycle observer and then closes the playback
 * controller when the effect leaves composition.
 */
package ru.velvolor.youtubeblack

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

private class PlaybackDisposer(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val playback: VoicePlaybackController
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        playback.close()
    }
}
