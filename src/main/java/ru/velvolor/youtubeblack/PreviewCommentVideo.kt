/*
 * Turns the preview on when the access check passes and the export output is usable, and marks
 * that output used. Otherwise it shows a message.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.concurrent.CancellationException

internal suspend fun previewCommentVideo(
    state: State<CommentVideoExportState>,
    preview: MutableState<Boolean>,
    context: Context
) {
    try {
        if (state.value.isPrn) PrnAccess.requireAccess()
        if (CommentVideoExports.canUseOutput()) {
            CommentVideoExports.markOutputUsed()
            preview.value = true
        } else {
            message(context, "Видео недоступно")
        }
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        message(context, "Для просмотра нужен Pro")
    }
}
