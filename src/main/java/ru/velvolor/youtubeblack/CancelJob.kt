package ru.velvolor.youtubeblack

import androidx.compose.runtime.MutableState
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun cancelJob(
    job: JSONObject,
    token: String?,
    origin: String?,
    account: Account,
    data: MutableState<JSONObject?>,
    doneIds: MutableState<Set<String>>,
    error: MutableState<String>,
) {
    try {
        // The blocking HTTP call is moved onto the IO dispatcher, off the caller's thread.
        withContext(Dispatchers.IO) {
            val conn = ServerHttp.open("/api/mobile/p2p/jobs/${job.getString("id")}", token, origin)
            try {
                conn.requestMethod = "DELETE"
                ServerHttp.check(conn, HttpURLConnection.HTTP_NO_CONTENT)
            } finally {
                // Disconnects even when the status check fails.
                conn.disconnect()
            }
        }
        refresh(account, token, origin, data, doneIds)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = "Не удалось отменить загрузку"
    }
}
