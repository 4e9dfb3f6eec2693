/*
 * Runs a subtitle import on the IO dispatcher while driving two Compose state holders: the error
 * text is cleared at the start and set on failure, and the busy flag is reset in finally, even on
 * cancellation.
 */
package ru.velvolor.youtubeblack

import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun importSubtitles(importing: MutableState<Boolean>, error: MutableState<String>, key: String, uri: Uri) {
    try {
        importing.value = true
        error.value = ""
        try {
            withContext(Dispatchers.IO) { SubtitleStore.import(key, uri) }
        } catch (exception: CancellationException) {
            // Rethrown so that a cancelled coroutine is not reported to the user as a failed
            // import.
            throw exception
        } catch (exception: Exception) {
            error.value = exception.message ?: "Не удалось импортировать субтитры"
        }
    } finally {
        importing.value = false
    }
}
