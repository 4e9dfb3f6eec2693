/*
 * Tallies voice and text comments and total voice duration for sharing.
 */
package ru.velvolor.youtubeblack

data class CommentVideoShareCounts(
    val voiceCount: Int = 0,
    val textCount: Int = 0,
    val voiceDurationMs: Long = 0L
) {
    init {
        // Negative counts or duration throw IllegalArgumentException at construction.
        require(voiceCount >= 0 && textCount >= 0 && voiceDurationMs >= 0L)
    }

    val hasComments: Boolean
        get() = voiceCount > 0 || textCount > 0
}
