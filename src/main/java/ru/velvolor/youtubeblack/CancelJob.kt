/*
 * Deletes the job by its id on the IO dispatcher, requires 204 No Content, and only then calls
 * refresh to reload data. Cancellation is rethrown; any other failure, including a missing "id",
 * reports one fixed message through setError.
 */
package ru.velvolor.youtubeblack

import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun cancelJob(
    job: JSONObject,
    token: String,
    origin: String,
    account: Account,
    setData: (JSONObject) -> Unit,
    doneIds: () -> Set<String>,
    setDone: (Set<String>) -> Unit,
    setError: (String) -> Unit,
) {
    try {
        withContext(Dispatchers.IO) {
            val conn = ServerHttp.open("/api/mobile/p2p/jobs/${job.getString("id")}", token, origin)
            try {
                conn.requestMethod = "DELETE"
                ServerHttp.check(conn, HttpURLConnection.HTTP_NO_CONTENT)
            } finally {
                // This runs in finally, so the connection is released however the block exits.
                conn.disconnect()
            }
        }
        refresh(account, token, origin, setData, doneIds, setDone)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        setError("Не удалось отменить загрузку")
    }
}
