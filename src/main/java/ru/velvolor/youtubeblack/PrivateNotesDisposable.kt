/*
 * Cleanup result of a Compose DisposableEffect: dispose runs when the effect leaves composition or
 * restarts, tearing down the observer and download state it was built with.
 */
package ru.velvolor.youtubeblack

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.Job

// Detaches the lifecycle observer and cancels a pending voice download.
class PrivateNotesDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val voiceDownloadJob: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        // The job comes through voiceDownloadJobValue; a null result skips cancellation.
        voiceDownloadJobValue(voiceDownloadJob)?.cancel()
    }
}
