package ru.velvolor.youtubeblack

import android.content.Context
import java.util.concurrent.CancellationException

suspend fun connectNewServer(
    context: Context,
    address: String,
    feedback: UiHaptics,
    error: androidx.compose.runtime.MutableState<String>,
    show: (Boolean) -> Unit,
    inspect: (String) -> Unit,
    connecting: (Boolean) -> Unit
) {
    try {
        val profile = ServerProfiles.probe(context, address)
        ServerProfiles.add(context, profile)
        select(feedback, context, error, profile)
        // The form is closed (and its address cleared by the caller) only after probe, add and
        // select all succeed.
        show(false)
        inspect(profile)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = compactServerError(e, "Не удалось подключиться. Проверьте адрес и HTTPS")
    } finally {
        // Cleared on success, failure and cancellation.
        connecting(false)
    }
}
