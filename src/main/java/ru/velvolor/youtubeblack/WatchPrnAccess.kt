package ru.velvolor.youtubeblack

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Re-checks PRN access every 15 seconds and stops the run once access is lost. */
internal suspend fun CoroutineScope.watchPrnAccess(run: CommentExportRun) {
    while (isActive) {
        delay(15_000)
        try {
            PrnAccess.requireAccess(force = true)
        } catch (cancellation: CancellationException) {
            // Cancellation is rethrown so that shutting down the scope is not treated as lost
            // access.
            throw cancellation
        } catch (e: Exception) {
            run.control.stop(CommentExportStop.Access)
            return
        }
    }
}
