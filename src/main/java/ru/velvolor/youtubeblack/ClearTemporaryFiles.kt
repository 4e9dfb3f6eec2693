/*
 * Runs the temporary-file cleanup on the IO dispatcher and reports the result as text in a Compose
 * state string.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun clearTemporaryFiles(
    context: Context,
    status: MutableState<String>,
) {
    val cleared = withContext(Dispatchers.IO) {
        SealDownloadFiles.clearTemporary(context)
    }
    // The state is set after withContext returns, back on the caller's dispatcher; a false result
    // picks the second message.
    status.value =
        if (cleared) {
            "Временные файлы удалены"
        } else {
            "В очереди есть незавершённые загрузки"
        }
}
