package ru.velvolor.youtubeblack

import androidx.compose.runtime.MutableState
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun retryJob(
    account: Account,
    job: JSONObject,
    token: String?,
    origin: String?,
    data: MutableState<JSONObject?>,
    doneIds: MutableState<Set<String>>,
    error: MutableState<String>,
) {
    try {
        // A missing "id" throws JSONException, reported below like any failure.
        val response = account.request("/api/mobile/p2p/jobs/${job.getString("id")}/retry", JSONObject(), token)
        // Any status but 202 throws, skipping the refresh.
        check(response.first == HttpURLConnection.HTTP_ACCEPTED)
        refresh(account, token, origin, data, doneIds)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = "Не удалось повторить загрузку"
    }
}
