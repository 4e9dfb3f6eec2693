/*
 * Records a source file's canonical path, size and modification time so later checks can tell
 * whether the file was replaced, moved or altered.
 */
package ru.velvolor.youtubeblack

import java.io.File

class CommentSourceStamp private constructor(
    val file: File,
    private val declaredPath: File,
    val size: Long,
    private val modified: Long
) {
    /**
     * Any thrown exception yields false, and the declared path must still resolve to the captured
     * canonical file.
     */
    fun unchanged() = runCatching {
        file.isFile &&
            declaredPath.canonicalFile == file &&
            file.length() == size && file.lastModified() == modified
    }.getOrDefault(false)

    companion object {
        fun capture(file: File): CommentSourceStamp {
            val canonical = file.canonicalFile
            // Non-empty files up to 16 GiB
            require(canonical.isFile && canonical.length() in 1L..17_179_869_184L) { "Видео недоступно на телефоне" }
            return CommentSourceStamp(canonical, file.absoluteFile, canonical.length(), canonical.lastModified())
        }
    }
}
