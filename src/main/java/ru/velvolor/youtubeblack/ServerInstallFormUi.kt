package ru.velvolor.youtubeblack

/** Данные формы установки сервера. */
data class ServerInstallFormUi(
    val host: String = "",
    val domain: String = "",
    val user: String = "root",
    val port: String = "22",
    val keyMode: Boolean = false,
    val keySelected: Boolean = false,
)
