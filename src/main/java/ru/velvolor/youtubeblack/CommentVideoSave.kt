package ru.velvolor.youtubeblack

import java.io.File

/**
 * A null auth counts as current only while CloudLibrary.credentials() also returns null.
 */
internal class CommentVideoSave(
    val file: File,
    val size: Long,
    val title: String,
    private val auth: CloudCredentials?
) {
    // Сохранение актуально, пока учётные данные не сменились, а файл на месте и прежнего размера.
    fun current(): Boolean = CloudLibrary.credentials() == auth && file.isFile && file.length() == size
}
