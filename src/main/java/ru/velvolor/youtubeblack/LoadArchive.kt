/*
 * Reads the download archive on the IO dispatcher and publishes the result, which may be null,
 * into a Compose state.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadArchive(
    context: Context,
    archive: MutableState<String?>,
) {
    val content = withContext(Dispatchers.IO) {
        SealDownloadFiles.readArchive(context)
    }
    // Runs after withContext resumes, so on the caller's dispatcher.
    archive.value = content
}
