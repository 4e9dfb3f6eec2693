package ru.velvolor.youtubeblack

internal val localAudioExtensions = setOf(
    "m4a", "mp3", "ogg", "opus", "webm", "flac", "wav", "bin",
)

/**
 * "webm" is also in the audio set, so it matches both.
 */
internal val localVideoExtensions = setOf("mp4", "mkv", "webm")
