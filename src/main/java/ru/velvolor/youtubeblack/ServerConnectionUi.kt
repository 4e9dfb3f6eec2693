package ru.velvolor.youtubeblack

/** Отображаемая запись списка серверов. */
data class ServerConnectionUi(
    val origin: String,
    val signedIn: Boolean,
    val removable: Boolean = true,
)
