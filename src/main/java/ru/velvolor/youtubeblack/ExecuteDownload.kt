/*
 * Runs one yt-dlp request under a unique process ID, optionally with YouTube session cookies.
 * Session preconditions are checked first. Then, under the shared gate, the runtime is prepared,
 * aria2c is initialised if requested and the ID is registered. A session snapshot is attached and
 * the request runs interruptibly, after which the snapshot is either marked expired or refreshed,
 * depending on stderr. Cancellation destroys the process, and cleanup runs non-cancellably once
 * registration has happened.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import com.yausername.aria2c.Aria2c
import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLRequest
import com.yausername.youtubedl_android.YoutubeDLResponse
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal suspend fun executeDownload(
    processId: String,
    useSession: Boolean,
    context: Context,
    requireSession: Boolean,
    request: YoutubeDLRequest,
    checkForUpdates: Boolean,
    callback: ((Float, Long, String) -> Unit)?,
): YoutubeDLResponse {
    require(processId.isNotBlank()) { "A process ID is required" }

    var registered = false
    var session: YoutubeSession.Snapshot? = null
    try {
        // Login is demanded up front only when cookies are in use and the stored session is
        // already known to be expired.
        if (useSession && YoutubeSession.useCookies(context) && YoutubeSession.isExpired(context)) throw YoutubeLoginRequiredException()
        if (requireSession && !YoutubeSession.isEnabled(context)) throw YoutubeCookiesRequiredException()

        YoutubeDownloadRuntime.gate.withLock {
            YoutubeDownloadRuntime.prepareLocked(context.applicationContext, checkForUpdates)
            // aria2c is initialised only when the downloader option exactly equals this library
            // name.
            if (request.getOption("--downloader") == "libaria2c.so") {
                Aria2c.getInstance().init(context.applicationContext)
            }
            currentCoroutineContext().ensureActive()
            // A duplicate ID fails here before the counter changes, so registered stays false and
            // the final cleanup is skipped.
            check(YoutubeDownloadRuntime.processIds.add(processId)) { "Process ID already exists" }
            YoutubeDownloadRuntime.activeExecutions++
            registered = true
        }
        if (useSession) {
            session = YoutubeSession.attachSnapshot(context.applicationContext, request)
        }
        if (requireSession && session == null) throw YoutubeCookiesRequiredException()
        currentCoroutineContext().ensureActive()

        // runInterruptible lets cancellation interrupt the thread blocked in the execute call.
        val response = runInterruptible {
            YoutubeDL.getInstance().execute(request, processId, callback)
        }
        session?.let {
            if (youtubeSessionExpired(response.err)) {
                YoutubeSession.markExpired(context, it)
            } else {
                // Refresh failures are ignored, so a successful download is still returned.
                runCatching { YoutubeSession.refreshSnapshot(context, it) }
            }
        }
        return response
    } catch (error: CancellationException) {
        if (registered) {
            try {
                YoutubeDL.getInstance().destroyProcessById(processId)
            } catch (_: Exception) {
            }
        }
        throw error
    } catch (error: Exception) {
        // If the coroutine was cancelled while this error surfaced, cancellation is rethrown here
        // instead of the error.
        currentCoroutineContext().ensureActive()
        // Login is required only when the snapshot is verified and either this call marked it
        // expired or it is already expired.
        if (youtubeSessionExpired(null, error) && session?.let { snapshot ->
                snapshot.verified && (YoutubeSession.markExpired(context, snapshot) || YoutubeSession.isExpiredFor(context, snapshot))
            } == true) {
            throw YoutubeLoginRequiredException(error)
        }
        throw error
    } finally {
        // Release the registered execution even when the coroutine was cancelled
        if (registered) withContext(NonCancellable, ExecuteCleanup(session, processId, context))
    }
}
