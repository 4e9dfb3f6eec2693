/*
 * Plain value holder for measured properties of a video stream.
 */
package ru.velvolor.youtubeblack

data class CommentVideoProbe(
    val durationMs: Long,
    val width: Int,
    val height: Int,
    val rotation: Int,
    val hasAudio: Boolean,
    val fps: Double,
    val sar: Double,
    val hdr: Boolean,
)
