/*
 * Runs a non-manual engine update check and logs ordinary failures instead of throwing them.
 */
package ru.velvolor.youtubeblack

import android.content.Context

import java.util.concurrent.CancellationException

internal suspend fun checkEngineUpdateInBackground(
    context: Context,
    channel: EngineChannel,
) {
    try {
        YoutubeDownloadRuntime.checkEngineUpdate(
            context = context,
            channel = channel,
            manual = false,
        )
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops, because the Exception catch below
        // would otherwise swallow it.
        throw error
    } catch (error: Exception) {
        YoutubeDownloadRuntime.logUpdateFailure(error)
    }
}
