/*
 * Seeks voice playback only when this voice is the current one and no voice operation is busy.
 * Otherwise the request is silently dropped.
 */
package ru.velvolor.youtubeblack

import androidx.compose.runtime.MutableState

internal class VoiceSeekAction(
    private val current: Boolean,
    private val voicePlayback: VoicePlaybackController,
    private val voiceBusy: MutableState<Boolean>,
) : (Long) -> Unit {
    override fun invoke(position: Long) {
        if (current && !voiceBusy.value) voicePlayback.seek(position)
    }
}
