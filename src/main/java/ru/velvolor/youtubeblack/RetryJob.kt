/*
 * Requests a retry of the job by sending an empty JSON body to its retry path, and calls refresh
 * only after status 202.
 */
package ru.velvolor.youtubeblack

import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun retryJob(
    account: Account,
    job: JSONObject,
    token: String,
    origin: String,
    setData: (JSONObject) -> Unit,
    doneIds: () -> Set<String>,
    setDone: (Set<String>) -> Unit,
    setError: (String) -> Unit,
) {
    try {
        val response = account.request("/api/mobile/p2p/jobs/${job.getString("id")}/retry", JSONObject(), token)
        // Any other status throws IllegalStateException, which the catch below turns into the
        // fixed retry error.
        check(response.first == HttpURLConnection.HTTP_ACCEPTED)
        refresh(account, token, origin, setData, doneIds, setDone)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        setError("Не удалось повторить загрузку")
    }
}
