/*
 * Copies a saved comment video file into a content URI. It stops if the coroutine is cancelled or
 * the save is no longer current. Before flushing, it checks that the copied byte count equals the
 * recorded size.
 */
package ru.velvolor.youtubeblack

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun copyCommentVideo(uri: Uri, save: CommentVideoSave, context: Context) {
    check(uri.scheme == ContentResolver.SCHEME_CONTENT && save.current())
    val resolver = context.contentResolver
    // Mode "wt" truncates the existing document, so a shorter copy leaves no stale bytes at the
    // end.
    requireNotNull(resolver.openOutputStream(uri, "wt")).use { output ->
        save.file.inputStream().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 16)
            var copied = 0L
            while (true) {
                coroutineContext.ensureActive()
                // This runs before each buffer read, so a save that changes mid-copy aborts the
                // copy.
                if (!save.current()) throw CancellationException("Export identity changed")
                val read = input.read(buffer)
                if (read < 0) break
                output.write(buffer, 0, read)
                copied += read
            }
            check(copied == save.size && save.current())
            output.flush()
        }
    }
}
