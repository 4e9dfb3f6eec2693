/*
 * Pairs one exported voice clip's audio file with its position and duration.
 */
package ru.velvolor.youtubeblack

import java.io.File

data class ExportVoiceClip(
    val id: String,
    val positionMs: Long,
    val createdAt: Long,
    val file: File,
    val durationMs: Long
) {
    /**
     * Shows id and position but never prints the file path.
     */
    override fun toString(): String = "ExportVoiceClip(id=$id, positionMs=$positionMs, audio=<private>)"
}
