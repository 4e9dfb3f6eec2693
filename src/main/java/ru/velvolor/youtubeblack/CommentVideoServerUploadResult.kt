/*
 * Pairs a server-side video id with its share link.
 */
package ru.velvolor.youtubeblack

data class CommentVideoServerUploadResult(
    val remoteId: Long,
    val shareUrl: String
) {
    /**
     * Masks shareUrl so logged or printed values never show the link.
     */
    override fun toString(): String = "CommentVideoServerUploadResult(remoteId=$remoteId, shareUrl=<private>)"
}
