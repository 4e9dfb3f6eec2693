/*
 * A requested trim whose end may be open; resolve checks it against the real duration.
 */
package ru.velvolor.youtubeblack

data class CommentVideoTrim(
    val startMs: Long = 0L,
    val endMs: Long? = null
) {
    fun resolve(durationMs: Long): CommentVideoTrimBounds {
        require(durationMs in 1..86_400_000L) { "Неподдерживаемая длительность видео" }
        // A null end means the end of the video; includesEnd is true only there, so with duration
        // 10000, start 2000 resolves to (2000, 10000, true).
        val effectiveEnd = endMs ?: durationMs
        require(startMs >= 0L && startMs < effectiveEnd && effectiveEnd <= durationMs) {
            "Выберите непустой фрагмент в пределах видео"
        }
        return CommentVideoTrimBounds(startMs, effectiveEnd, effectiveEnd == durationMs)
    }

    /**
     * Resolves again on every call, so an invalid trim throws here too.
     */
    fun contains(positionMs: Long, durationMs: Long): Boolean =
        resolve(durationMs).contains(positionMs)
}
