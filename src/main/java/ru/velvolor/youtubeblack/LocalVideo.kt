package ru.velvolor.youtubeblack

import java.io.File

/**
 * Equality and hashing cover every field, so entries that differ only in added or file are
 * unequal.
 */
data class LocalVideo(
    val id: String,
    val title: String,
    val author: String,
    val duration: Long,
    val size: Long,
    val file: File,
    val added: Long,
    val isAudio: Boolean = false,
    // Key used for the video's subtitles; defaults to the video id.
    val subtitleKey: String = id,
    val isCommented: Boolean = false,
    val commentExportId: String = "",
    val commentContextOwner: String = "",
    val isDerived: Boolean = false,
    val sourceUrl: String = "",
    val isPrn: Boolean = false
)

/**
 * A derived (comment) video belongs to the account scope it was made in; a guest scope is "guest".
 */
internal fun localCommentVisibleInContext(video: LocalVideo, owner: String?): Boolean =
    !video.isDerived || video.commentContextOwner == (owner ?: "guest")
