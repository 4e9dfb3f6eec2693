/*
 * Sets a no-connection message in the given state, then suspends five seconds; the message stays
 * set afterwards.
 */
package ru.velvolor.youtubeblack

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun showConnectionWait(error: MutableState<String?>) {
    error.value = "Нет связи с сервером. Проверка входа повторится автоматически…"
    delay(5000L)
}
