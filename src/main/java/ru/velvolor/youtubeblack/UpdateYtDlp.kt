/*
 * Runs a yt-dlp update and puts its result or its error text into message; updating is reset to
 * false on every exit.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun updateYtDlp(
    context: Context,
    message: MutableState<String>,
    updating: MutableState<Boolean>,
) {
    try {
        message.value = YoutubeDownloadRuntime.updateNow(context)
    } catch (error: CancellationException) {
        // Rethrown so that cancelling the coroutine is not reported as a failed update.
        throw error
    } catch (error: Exception) {
        // A null or blank error message falls back to the fixed failure text.
        message.value = error.message.orEmpty().ifBlank { "Не удалось обновить yt-dlp" }
    } finally {
        updating.value = false
    }
}
