/*
 * Builds an ordered playback plan that splices voice and text comments into a trimmed span of
 * source video, and maps that plan back onto output time. create keeps only comments inside the
 * trim bounds, validates them, sorts them and fills the gaps between their positions with Source
 * pieces. timeline then walks the resulting pieces, adding up their durations to produce marker
 * spans. The piece list is the only state, and durationMs is derived from it on every read.
 */
package ru.velvolor.youtubeblack

internal data class CommentVideoPlan(
    val sourceDurationMs: Long,
    val pieces: List<CommentVideoPiece>
) {
    /**
     * Summed again on each access, so it always agrees with pieces.
     */
    val durationMs: Long get() = pieces.sumOf { it.durationMs }

    /**
     * Keeps a running start so each piece begins where the previous one ended, then clips both
     * ends to outputDurationMs. Example: Source 1000, Voice 2000 and Text 500 with an output of
     * 2500 give Voice 1000..2500. Text clamps to 2500..2500 and is dropped, and the Source piece
     * is dropped as well.
     */
    fun timeline(outputDurationMs: Long = durationMs): List<CommentVideoTimelineSpan> {
        require(outputDurationMs > 0L) { "Некорректная длительность результата" }
        var start = 0L
        return pieces.mapNotNull { piece ->
            val from = start.coerceAtMost(outputDurationMs)
            start += piece.durationMs
            val to = start.coerceAtMost(outputDurationMs)
            val kind = when (piece) {
                is CommentVideoPiece.Voice -> CommentVideoMarkerKind.Voice
                is CommentVideoPiece.Text -> CommentVideoMarkerKind.Text
                is CommentVideoPiece.Source -> null
            }
            if (kind == null || to <= from) null else CommentVideoTimelineSpan(from, to, kind)
        }
    }

    companion object {
        const val MAX_TEXT_PAGES = 200
        const val MAX_COMMENTS = 200
        const val MAX_DURATION_MS = 24L * 60L * 60L * 1000L

        fun create(
            durationMs: Long,
            voices: List<ExportVoiceClip>,
            pages: List<ExportTextPage>,
            trim: CommentVideoTrim = CommentVideoTrim()
        ): CommentVideoPlan {
            // The plan covers only this range: bounds supplies startMs, endMs and the membership
            // test used in the filters.
            val bounds = trim.resolve(durationMs)
            val activeVoices = voices.filter { it.positionMs in bounds }
            val activePages = pages.filter { it.positionMs in bounds }
            // The limit applies to each kind separately, so 200 voices and 200 text pages can be
            // used together.
            require(activeVoices.size <= MAX_COMMENTS && activePages.size <= MAX_COMMENTS) {
                "Слишком много комментариев для одного видео"
            }
            require(activeVoices.all { it.createdAt >= 0 && it.durationMs in 1L..305_000L }) {
                "Некорректный голосовой комментарий"
            }
            require(activePages.all {
                it.createdAt >= 0 && it.durationMs in 1L..30_000L && it.text.isNotBlank()
            }) { "Некорректный текстовый комментарий" }
            require(activeVoices.map { it.id }.distinct().size == activeVoices.size) {
                "Повторяющийся голосовой комментарий"
            }
            // Text entries need only a unique id and page pair, so one card can contribute several
            // pages.
            require(activePages.map { it.id to it.page }.distinct().size == activePages.size) {
                "Повторяющийся текстовый комментарий"
            }

            // Ties at the same position fall back to createdAt, then to the identity string, where
            // "text:" sorts before "voice:", and then to the page number, which is 0 for voices.
            val allComments = buildList {
                activeVoices.mapTo(this) { CommentVideoPiece.Voice(it.positionMs, it) }
                activePages.mapTo(this) { CommentVideoPiece.Text(it.positionMs, it) }
            }.sortedWith(
                compareBy<CommentVideoPiece> { positionOf(it) }
                    .thenBy { createdOf(it) }
                    .thenBy { identityOf(it) }
                    .thenBy { (it as? CommentVideoPiece.Text)?.card?.page ?: 0 }
            )

            val result = mutableListOf<CommentVideoPiece>()
            var cursor = bounds.startMs
            // Example with bounds 0..10000, two comments at 3000 and a voice at 7000: Source
            // 0..3000, the two 3000 comments back to back, Source 3000..7000, the voice, then
            // Source 7000..10000.
            allComments.forEach { comment ->
                val atMs = positionOf(comment)
                if (atMs > cursor) {
                    result.add(CommentVideoPiece.Source(cursor, atMs))
                }
                result.add(comment)
                cursor = atMs
            }
            if (cursor < bounds.endMs) {
                result.add(CommentVideoPiece.Source(cursor, bounds.endMs))
            }
            require(result.sumOf { it.durationMs } <= MAX_DURATION_MS) {
                "Видео с комментариями получится слишком длинным"
            }
            // Stores the untrimmed input duration, not the trimmed bounds.
            return CommentVideoPlan(durationMs, result)
        }

        /**
         * Only called on sorted comments, which contain no Source pieces, so the error branch is
         * not reached.
         */
        private fun positionOf(piece: CommentVideoPiece): Long = when (piece) {
            is CommentVideoPiece.Source -> error("Not a comment")
            is CommentVideoPiece.Voice -> piece.atMs
            is CommentVideoPiece.Text -> piece.atMs
        }

        private fun createdOf(piece: CommentVideoPiece): Long = when (piece) {
            is CommentVideoPiece.Source -> error("Not a comment")
            is CommentVideoPiece.Voice -> piece.clip.createdAt
            is CommentVideoPiece.Text -> piece.card.createdAt
        }

        private fun identityOf(piece: CommentVideoPiece): String = when (piece) {
            is CommentVideoPiece.Source -> error("Not a comment")
            is CommentVideoPiece.Voice -> "voice:${piece.clip.id}"
            is CommentVideoPiece.Text -> "text:${piece.card.id}"
        }
    }
}
