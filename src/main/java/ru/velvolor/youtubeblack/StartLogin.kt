package ru.velvolor.youtubeblack

import android.content.Context
import java.util.concurrent.CancellationException
import org.json.JSONObject

/** Creates a federated login intent on the account server and opens the bot link if one is pending. */
internal suspend fun startLogin(
    context: Context,
    account: Account,
    setError: (String) -> Unit,
    setBusy: (Boolean) -> Unit,
    persist: (JSONObject) -> Unit
) {
    try {
        val started = FederatedLogin.begin(context, account)
        persist(started)
        // A pending object without bot_url throws here and becomes the shown error.
        started.optJSONObject("pending")?.let { openBot(context, it.getString("bot_url")) }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (exception: Exception) {
        setError(exception.message ?: "Не удалось подключиться к серверу")
    } finally {
        // Cleared on success, failure and cancellation alike.
        setBusy(false)
    }
}
