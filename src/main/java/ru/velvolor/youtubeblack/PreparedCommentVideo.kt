/*
 * Bundles a comment video input with its snapshot and a source stamp, so callers can confirm that
 * nothing changed before use.
 */
package ru.velvolor.youtubeblack

import java.io.File
import java.io.IOException

internal class PreparedCommentVideo(
    val input: CommentVideoInput,
    val snapshot: CommentVideoSnapshot,
    private val source: CommentSourceStamp
) {
    val sourceFile: File get() = input.source
    val isCurrent: Boolean get() = snapshot.isCurrent()
    fun sourceUnchanged() = snapshot.sourceUnchanged() && source.unchanged()
    fun checkCurrent() {
        // The snapshot's own check runs first, then any source change raises an IOException.
        snapshot.checkCurrent()
        if (!sourceUnchanged()) throw IOException("Видео изменилось. Повторите создание")
    }
    override fun toString() = "PreparedCommentVideo(private=true)"
}
