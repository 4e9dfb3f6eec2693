/*
 * Holds a recorder, a millisecond position, a VoiceRecordingEnd and a suspending save callback.
 */
package ru.velvolor.youtubeblack

import java.io.File

internal class VoiceCaptureAttempt(
    val recorder: VoiceRecorder,
    val positionMs: Long,
    val end: VoiceRecordingEnd,
    val save: suspend (File, Long, Long) -> Unit,
)
