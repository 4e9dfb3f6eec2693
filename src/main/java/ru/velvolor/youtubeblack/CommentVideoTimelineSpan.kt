/*
 * A time range on the timeline tagged with a marker kind.
 */
package ru.velvolor.youtubeblack

data class CommentVideoTimelineSpan(
    val startMs: Long,
    val endMs: Long,
    val kind: CommentVideoMarkerKind
)
