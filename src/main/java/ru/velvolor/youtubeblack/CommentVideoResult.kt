/*
 * Final video dimensions and duration, with an optional list of timeline spans.
 */
package ru.velvolor.youtubeblack

data class CommentVideoResult(
    val durationMs: Long,
    val width: Int,
    val height: Int,
    val timeline: List<CommentVideoTimelineSpan> = emptyList(),
)
