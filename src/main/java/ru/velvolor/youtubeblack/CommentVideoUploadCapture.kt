package ru.velvolor.youtubeblack

import java.io.File

/** Snapshot of everything needed to upload one comment video. */
internal class CommentVideoUploadCapture(
    val id: String,
    val title: String,
    val file: File,
    val size: Long,
    val modified: Long,
    val durationMs: Long,
    val width: Int,
    val height: Int,
    val timeline: List<CommentVideoTimelineSpan>,
    val auth: CloudCredentials,
    val isPrn: Boolean = false,
    val sourceUrl: String = "",
    val sourceId: String = "",
    val parentRemoteId: Long = 0L,
) {
    // Only the ID is printed so the credentials never end up in logs.
    override fun toString(): String = "CommentVideoUploadCapture(id=$id, private=true)"
}
