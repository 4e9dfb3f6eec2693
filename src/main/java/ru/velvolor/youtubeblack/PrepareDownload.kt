/*
 * Prepares the shared download runtime under the same gate that executeDownload holds.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import kotlinx.coroutines.sync.withLock

internal suspend fun prepareDownload(context: Context) {
    YoutubeDownloadRuntime.gate.withLock {
        YoutubeDownloadRuntime.prepareLocked(context.applicationContext)
    }
}
