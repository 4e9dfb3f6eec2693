/*
 * Compose disposal result that tears down record-control state. It stops lifecycle observation and
 * flags disposal first. It then closes and finishes with false any open attempt, zeroes the lock,
 * finishes any saving attempt with false, cancels the save job, and reports not busy.
 */
package ru.velvolor.youtubeblack

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.Job

internal class RecordControlDisposer(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val disposedState: MutableState<Boolean>,
    private val attemptState: MutableState<VoiceCaptureAttempt?>,
    private val lockedState: MutableState<Boolean>,
    private val lockProgressState: MutableFloatState,
    private val savingAttemptState: MutableState<VoiceCaptureAttempt?>,
    private val saveJobState: MutableState<Job?>,
    private val latestBusyState: State<(Boolean) -> Unit>
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        disposedState.value = true
        val open = attemptState.value
        // The state is cleared before cleanup, so the local copy is the only reference used to
        // close and finish that attempt.
        attemptState.value = null
        open?.recorder?.close()
        open?.end?.finish(false)
        lockedState.value = false
        lockProgressState.floatValue = 0f
        savingAttemptState.value?.end?.finish(false)
        saveJobState.value?.cancel()
        // Calls whichever busy callback the state holds at disposal time, not one captured
        // earlier.
        latestBusyState.value(false)
    }
}
