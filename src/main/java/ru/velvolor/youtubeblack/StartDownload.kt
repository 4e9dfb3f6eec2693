package ru.velvolor.youtubeblack

import androidx.compose.runtime.MutableState
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun startDownload(
    account: Account,
    audioSupported: Boolean,
    token: String?,
    link: MutableState<String>,
    audioOnly: MutableState<Boolean>,
    error: MutableState<String>,
    origin: String?,
    data: MutableState<JSONObject?>,
    doneIds: MutableState<Set<String>>,
    busy: MutableState<Boolean>,
) {
    try {
        val response = account.request(
            "/api/mobile/p2p/download",
            JSONObject()
                .put("url", link.value)
                .put("media_type", if (audioOnly.value && audioSupported) "audio" else "video"),
            token,
        )
        // Any status but 202 throws; the server's "error" text reaches the catch below and is
        // shown.
        if (response.first != HttpURLConnection.HTTP_ACCEPTED) {
            throw IllegalStateException(response.second.optString("error", "Не удалось начать загрузку"))
        }
        link.value = ""
        error.value = ""
        refresh(account, token, origin, data, doneIds)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = e.message ?: "Не удалось начать загрузку"
    } finally {
        // Also runs on cancellation, so busy is never left set.
        busy.value = false
    }
}
