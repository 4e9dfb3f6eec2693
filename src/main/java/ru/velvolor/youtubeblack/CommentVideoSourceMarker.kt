/*
 * A marker of one kind at a position, with non-negative position and duration.
 */
package ru.velvolor.youtubeblack

data class CommentVideoSourceMarker(
    val positionMs: Long,
    val kind: CommentVideoMarkerKind,
    val durationMs: Long = 0L
) {
    init {
        require(positionMs >= 0 && durationMs >= 0)
    }
}
