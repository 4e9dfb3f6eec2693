/*
 * IOException whose message shows only the exit code; privateDiagnostic holds extra detail.
 */
package ru.velvolor.youtubeblack

import java.io.IOException

internal class CommentVideoProcessException(
    val exitCode: Int,
    internal val privateDiagnostic: String
) : IOException("Не удалось обработать видео (код $exitCode)")
