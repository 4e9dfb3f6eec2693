/*
 * Cancels any pending voice download, clears the loading marker and stops voice playback. It then
 * hands the position unchanged to onSeek, without haptic feedback.
 */
package ru.velvolor.youtubeblack

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

internal class VoiceSeekStopAction(
    private val voicePlayback: VoicePlaybackController,
    private val onSeek: (Long) -> Unit,
    private val voiceDownloadJob: MutableState<Job?>,
    private val loadingVoice: MutableState<String?>,
) : (Long) -> Unit {
    override fun invoke(position: Long) {
        voiceDownloadJob.value?.cancel()
        loadingVoice.value = null
        voicePlayback.stop()
        onSeek(position)
    }
}
