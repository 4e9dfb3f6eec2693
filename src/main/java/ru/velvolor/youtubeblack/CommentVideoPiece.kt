/*
 * Models timeline pieces: a source range, a text card or a voice clip, each reporting its own
 * duration.
 */
package ru.velvolor.youtubeblack

/** A piece of a comment video timeline. */
sealed interface CommentVideoPiece {
    val durationMs: Long

    /**
     * The duration is end minus start, so it is negative when endMs is below startMs.
     */
    data class Source(val startMs: Long, val endMs: Long) : CommentVideoPiece {
        override val durationMs: Long get() = endMs - startMs
    }

    data class Text(val atMs: Long, val card: ExportTextPage) : CommentVideoPiece {
        override val durationMs: Long get() = card.durationMs
    }

    data class Voice(val atMs: Long, val clip: ExportVoiceClip) : CommentVideoPiece {
        override val durationMs: Long get() = clip.durationMs
    }
}
