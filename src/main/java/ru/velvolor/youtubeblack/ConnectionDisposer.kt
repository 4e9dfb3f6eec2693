/*
 * Adapts the shared connection reference and task state to a Compose DisposableEffect result, so
 * leaving the composition calls cancel with both.
 */
package ru.velvolor.youtubeblack

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Job

internal class ConnectionDisposer(
    private val connection: AtomicReference<HttpsURLConnection?>,
    private val task: MutableState<Job?>
) : DisposableEffectResult {
    override fun dispose() {
        cancel(connection, task)
    }
}
