/*
 * Restores and cleans saved exports, then routes account changes into the watcher.
 */
package ru.velvolor.youtubeblack

internal suspend fun initCommentVideoExports() {
    CommentVideoExports.restoreAndClean()
    Account.changes.collect(CommentVideoExportWatcher)
}
