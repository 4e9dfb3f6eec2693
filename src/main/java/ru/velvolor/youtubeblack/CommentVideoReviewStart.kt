/*
 * Starts a comment video export from a snapshot, checking access first for isPrn snapshots, and
 * reports success through onStarted or a failure message in error.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun startCommentVideoExport(
    snapshot: CommentVideoSnapshot,
    context: Context,
    choice: CommentVideoShareChoice,
    onStarted: () -> Unit,
    error: MutableState<String>
) {
    try {
        if (snapshot.isPrn) {
            PrnAccess.requireAccess()
        }
        if (CommentVideoExports.start(context, snapshot, choice)) {
            onStarted()
        } else {
            CommentVideoExports.hide()
            // On a refused start, shows the export state's own error, or a default message when
            // that error is blank.
            error.value = CommentVideoExports.state.value.error.ifBlank {
                "Дождитесь завершения текущей задачи"
            }
        }
    } catch (cancelled: CancellationException) {
        // Rethrown so that cancellation stops the coroutine instead of showing up as an error.
        throw cancelled
    } catch (exception: Exception) {
        error.value = exception.message ?: "Не удалось создать видео"
    }
}
