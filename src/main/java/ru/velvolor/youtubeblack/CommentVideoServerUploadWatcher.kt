package ru.velvolor.youtubeblack

import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Disconnects the connection as soon as the upload is cancelled or no longer current.
private suspend fun CoroutineScope.watchConnection(
    cancelled: () -> Boolean,
    isCurrent: () -> Boolean,
    connection: HttpsURLConnection,
) {
    try {
        while (isActive) {
            // Polled every 100 ms, so cancellation takes effect within about that delay.
            if (cancelled() || !isCurrent()) {
                connection.disconnect()
                return
            }
            delay(100L)
        }
    } finally {
        // Also disconnects when the watching coroutine itself is cancelled.
        connection.disconnect()
    }
}
