/*
 * Immutable playback snapshot for one voice item, defaulting to zero and false values.
 */
package ru.velvolor.youtubeblack

data class VoicePlaybackState(
    val id: String = "",
    val playing: Boolean = false,
    val loading: Boolean = false,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val error: String = ""
)
