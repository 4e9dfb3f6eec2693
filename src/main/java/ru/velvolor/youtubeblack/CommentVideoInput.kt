/*
 * Bundles a source file, voice clips, text comments and trim for export.
 */
package ru.velvolor.youtubeblack

import java.io.File

internal data class CommentVideoInput(
    val source: File,
    val voice: List<ExportVoiceClip>,
    val texts: List<ExportTextComment>,
    val trim: CommentVideoTrim = CommentVideoTrim()
) {
    /**
     * Hides the source path and prints only list sizes.
     */
    override fun toString(): String {
        return "CommentVideoInput(source=<private>, voice=${voice.size}, " +
            "texts=${texts.size})"
    }
}
