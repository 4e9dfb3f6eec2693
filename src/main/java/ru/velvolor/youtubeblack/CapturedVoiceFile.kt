package ru.velvolor.youtubeblack

import java.io.File

/** A finished voice recording not yet saved as a note: the file, where it sits in the video, its length. */
data class CapturedVoiceFile(val file: File, val positionMs: Long, val durationMs: Long)
