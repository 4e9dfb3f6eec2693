/*
 * Clears the stored export files; a null store is skipped.
 */
package ru.velvolor.youtubeblack

internal fun clearCommentVideoExportFiles() {
    CommentVideoExports.files?.clear(true)
}
