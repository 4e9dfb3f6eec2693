package ru.velvolor.youtubeblack

import java.io.File

internal object CommentVideoServerUpload {
    /**
     * Passes every argument unchanged to uploadCommentVideoToServer. The last four go by name, so
     * reordering that function's later parameters cannot silently swap them.
     */
    suspend fun upload(
        auth: CloudCredentials,
        exportId: String,
        file: File,
        title: String,
        durationMs: Long,
        width: Int,
        height: Int,
        isCurrent: () -> Boolean,
        cancelled: () -> Boolean,
        onProgress: (Float) -> Unit,
        timeline: List<CommentVideoTimelineSpan> = emptyList(),
        isPrn: Boolean = false,
        sourceUrl: String = "",
        sourceId: String = "",
        parentRemoteId: Long = 0L,
    ): CommentVideoServerUploadResult = uploadCommentVideoToServer(
        auth, exportId, file, title, durationMs, width, height, isCurrent, cancelled, onProgress, timeline,
        isPrn = isPrn,
        sourceUrl = sourceUrl,
        sourceId = sourceId,
        parentRemoteId = parentRemoteId,
    )
}
