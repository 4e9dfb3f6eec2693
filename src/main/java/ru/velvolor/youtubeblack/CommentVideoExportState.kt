/*
 * Holds one comment-video export's state as an immutable snapshot: render stage and progress,
 * output file, timeline spans and upload status, plus a derived busy flag.
 */
package ru.velvolor.youtubeblack

import java.io.File

data class CommentVideoExportState(
    val id: String = "",
    val title: String = "",
    val stage: CommentVideoExportStage? = null,
    val progress: Float? = null,
    val error: String = "",
    val output: File? = null,
    val durationMs: Long = 0L,
    val timeline: List<CommentVideoTimelineSpan> = emptyList(),
    val uploading: Boolean = false,
    val uploadProgress: Float? = null,
    val uploadError: String = "",
    val serverUrl: String = "",
    val isPrn: Boolean = false,
) {
    /**
     * True in Preparing or Rendering, or whenever an upload runs even after rendering ends; a null
     * stage with no upload gives false.
     */
    val busy: Boolean
        get() = stage == CommentVideoExportStage.Preparing ||
            stage == CommentVideoExportStage.Rendering ||
            uploading

    // Keeps the output file path out of logs.
    override fun toString(): String =
        "CommentVideoExportState(id=$id, stage=$stage, progress=$progress, output=<private>)"
}
