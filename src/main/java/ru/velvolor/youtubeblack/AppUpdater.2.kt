package ru.velvolor.youtubeblack

import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalCoroutinesApi::class)
suspend fun <T> withAppUpdateConnection(
    request: HttpsURLConnection,
    connection: (HttpsURLConnection?) -> Unit,
    block: suspend () -> T
): T = coroutineScope {
    // UNDISPATCHED runs the closer up to awaitCancellation before block starts, so cancelling the
    // caller always reaches its finally and disconnects the request, which can unblock a read
    // stuck in block.
    val closer = launch(Dispatchers.IO, CoroutineStart.UNDISPATCHED) {
        try {
            awaitCancellation()
        } finally {
            runCatching { request.disconnect() }
        }
    }
    try {
        connection(request)
        block()
    } finally {
        // Closing runs on normal return, failure and cancellation alike; the request is
        // disconnected and connection is then told null, so holders drop the handle.
        closer.cancel()
        runCatching { request.disconnect() }
        connection(null)
    }
}
