/*
 * Immutable snapshot of a Telegram account link: server, connection, profile fields, pending code,
 * busy flag and error text.
 */
package ru.velvolor.youtubeblack

data class TelegramAccountUiState(
    val server: String,
    val connected: Boolean = false,
    val name: String = "",
    val username: String = "",
    val telegramId: String = "",
    val pendingCode: String? = null,
    val busy: Boolean = false,
    val error: String = "",
)
