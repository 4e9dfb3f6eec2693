/*
 * Disconnects whatever HTTP connection the shared reference currently holds whenever invoked,
 * ignoring the reason it is given.
 */
package ru.velvolor.youtubeblack

import java.net.HttpURLConnection
import java.util.concurrent.atomic.AtomicReference

internal class DisconnectOnCancel(
    private val currentConnection: AtomicReference<HttpURLConnection?>,
) : (Throwable?) -> Unit {
    override fun invoke(reason: Throwable?) {
        try {
            // An empty reference does nothing, and any exception thrown by disconnect is
            // swallowed.
            currentConnection.get()?.disconnect()
        } catch (_: Exception) {
        }
    }
}
