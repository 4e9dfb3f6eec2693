/*
 * Fetches YouTube stream metadata through the NewPipe extractor and returns it as JSON, one
 * request at a time on the IO dispatcher. A mutex serializes calls, so the one-time NewPipe setup
 * and the downloader's operation slot are not shared by two requests within this object. Each
 * request registers a cancellable operation with the downloader before extraction and clears it
 * afterward.
 */
package ru.velvolor.youtubeblack

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.stream.StreamInfo
import org.schabi.newpipe.extractor.localization.ContentCountry
import org.schabi.newpipe.extractor.localization.Localization

internal object NativeNewPipeSource {
    private val gate = Mutex()
    private val downloader = AnonymousNewPipeDownloader()
    /**
     * Guarded by gate and set only after NewPipe.init returns, so a failed init is retried on the
     * next call.
     */
    private var initialized = false

    suspend fun info(url: String): JSONObject = withContext(Dispatchers.IO) {
        gate.withLock {
            if (!initialized) {
                NewPipe.init(
                    downloader,
                    Localization("en", "US"),
                    ContentCountry("US")
                )
                initialized = true
            }
            // The block runs the whole extraction synchronously while holding the lock, so
            // cancellation reaches it only through operation.cancel().
            suspendCancellableCoroutine { continuation ->
                val operation = NewPipeOperation()
                continuation.invokeOnCancellation { operation.cancel() }
                downloader.operation.set(operation)
                try {
                    operation.checkActive()
                    val info = StreamInfo.getInfo(ServiceList.YouTube, url)
                    val result = newPipeInfo(info)
                    operation.checkActive()
                    // The isActive checks skip resuming a continuation that was already cancelled.
                    if (continuation.isActive) continuation.resume(result)
                } catch (exception: Exception) {
                    if (continuation.isActive) continuation.resumeWithException(exception)
                } finally {
                    // Cancelling and removing the operation here leaves the downloader without a
                    // stale operation for the next request.
                    operation.cancel()
                    downloader.operation.remove()
                }
            }
        }
    }
}
