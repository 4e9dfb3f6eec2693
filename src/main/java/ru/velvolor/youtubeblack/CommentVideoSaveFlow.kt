/*
 * Copies a captured comment video into a document Uri on the IO dispatcher while the saving flag
 * is true, shows a message on success, and deletes the partly written document on any failure.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun saveCommentVideoToUri(
    saving: MutableState<Boolean>,
    uri: Uri,
    captured: CommentVideoSave,
    context: Context
) {
    saving.value = true
    try {
        try {
            withContext(Dispatchers.IO) {
                copyCommentVideo(uri, captured, context)
            }
            message(context, "Видео сохранено")
        } catch (error: Exception) {
            // Cleanup must finish even if the caller was cancelled
            withContext(NonCancellable + Dispatchers.IO) {
                deleteDocumentResult(context, uri)
            }
            if (error !is CancellationException) {
                message(context, "Не удалось сохранить видео")
            } else {
                // Cancellation is rethrown only after the document has been deleted.
                throw error
            }
        }
    } finally {
        // Cleared on every exit path, including a rethrown cancellation, so the flag never stays
        // true after the call returns.
        saving.value = false
    }
}
