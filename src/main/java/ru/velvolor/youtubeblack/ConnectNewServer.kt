package ru.velvolor.youtubeblack

import android.content.Context
import java.util.concurrent.CancellationException

suspend fun connectNewServer(
    context: Context,
    address: androidx.compose.runtime.MutableState<String>,
    feedback: UiHaptics,
    error: androidx.compose.runtime.MutableState<String>,
    adding: androidx.compose.runtime.MutableState<Boolean>,
    inspected: androidx.compose.runtime.MutableState<String>,
    busy: androidx.compose.runtime.MutableState<Boolean>
) {
    try {
        val profile = ServerProfiles.probe(context, address.value)
        ServerProfiles.add(context, profile)
        select(feedback, context, error, profile)
        // The form is cleared only after probe, add and select all succeed.
        adding.value = false
        address.value = ""
        inspected.value = profile
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = e.compactServerError("Не удалось подключиться. Проверьте адрес и HTTPS")
    } finally {
        // Cleared on success, failure and cancellation.
        busy.value = false
    }
}
