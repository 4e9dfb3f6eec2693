/*
 * Holds a video's restricted flag, source link, source id and parent id.
 */
package ru.velvolor.youtubeblack

internal data class CommentVideoLineage(
    val isPrn: Boolean = false,
    val sourceUrl: String = "",
    val sourceId: String = "",
    val parentRemoteId: Long = 0L
)
