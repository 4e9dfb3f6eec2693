/*
 * Asks the server to download link, then clears the input and error and refreshes data once the
 * server answers 202 Accepted. setBusy(false) runs on every exit, including cancellation.
 */
package ru.velvolor.youtubeblack

import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun startDownload(
    account: Account,
    audioSupported: Boolean,
    token: String,
    link: String,
    setLink: (String) -> Unit,
    audioOnly: Boolean,
    setError: (String) -> Unit,
    origin: String,
    setData: (JSONObject) -> Unit,
    doneIds: () -> Set<String>,
    setDone: (Set<String>) -> Unit,
    setBusy: (Boolean) -> Unit,
) {
    try {
        val response = account.request(
            "/api/mobile/p2p/download",
            JSONObject()
                .put("url", link)
                .put("media_type", if (audioOnly && audioSupported) "audio" else "video"),
            token,
        )
        if (response.first != HttpURLConnection.HTTP_ACCEPTED) {
            // The server's "error" text, or the default when that key is absent, becomes the
            // message that the catch shows.
            throw IllegalStateException(response.second.optString("error", "Не удалось начать загрузку"))
        }
        // These are cleared only after acceptance, so a rejected request keeps the typed link for
        // another try.
        setLink("")
        setError("")
        refresh(account, token, origin, setData, doneIds, setDone)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        setError(e.message ?: "Не удалось начать загрузку")
    } finally {
        setBusy(false)
    }
}
