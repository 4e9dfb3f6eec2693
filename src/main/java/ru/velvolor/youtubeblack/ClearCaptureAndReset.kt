/*
 * Suspend action that clears one captured voice file, then empties the pending-capture and error
 * states and plays selection feedback.
 */
package ru.velvolor.youtubeblack

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ClearCaptureAndReset(
    private val feedback: UiHaptics,
    private val recovery: VoiceCaptureRecovery,
    private val capture: CapturedVoiceFile,
    private val pendingState: MutableState<CapturedVoiceFile?>,
    private val errorState: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Clearing runs on the IO dispatcher, and the state writes below run only after it
        // returns.
        withContext(Dispatchers.IO) {
            recovery.clear(capture)
        }
        pendingState.value = null
        errorState.value = ""
        feedback.selection()
    }
}
