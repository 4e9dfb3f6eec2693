/*
 * Seeks the main player to a position after shutting down any voice note activity.
 */
package ru.velvolor.youtubeblack

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

internal class PrivateNotesSeekAction(
    private val voicePlayback: VoicePlaybackController,
    private val feedback: UiHaptics,
    private val onSeek: (Long) -> Unit,
    private val voiceDownloadJob: MutableState<Job?>,
    private val loadingVoice: MutableState<String?>,
) : (Long) -> Unit {
    override fun invoke(position: Long) {
        // Cancels a pending voice download first; when there is no job, the call is skipped.
        voiceDownloadJob.value?.cancel()
        loadingVoice.value = null
        voicePlayback.stop()
        feedback.selection()
        onSeek(position)
    }
}
