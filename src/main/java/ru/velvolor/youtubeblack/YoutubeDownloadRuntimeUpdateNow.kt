/*
 * Runs a manual engine update check on the saved update channel and returns its result string.
 */
package ru.velvolor.youtubeblack

import android.content.Context

import kotlinx.coroutines.sync.withLock

suspend fun runUpdateNow(context: Context): String {
    val appContext = context.applicationContext
    // Preparation runs under the gate lock with its own update check turned off. The manual check
    // below runs after the lock is released.
    YoutubeDownloadRuntime.gate.withLock {
        YoutubeDownloadRuntime.prepareLocked(appContext, checkForUpdates = false)
    }
    val channel = SealDownloadSettings.read(appContext).updateChannel
    return YoutubeDownloadRuntime.checkEngineUpdate(
        context = appContext,
        channel = channel,
        manual = true,
    )
}
