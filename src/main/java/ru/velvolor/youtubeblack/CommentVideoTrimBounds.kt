/*
 * Resolved trim range, half-open unless it reaches the video end.
 */
package ru.velvolor.youtubeblack

data class CommentVideoTrimBounds(
    val startMs: Long,
    val endMs: Long,
    val includesEnd: Boolean
) {
    val durationMs: Long
        get() = endMs - startMs

    operator fun contains(positionMs: Long): Boolean =
        positionMs >= startMs && (positionMs < endMs || includesEnd && positionMs == endMs)
}
