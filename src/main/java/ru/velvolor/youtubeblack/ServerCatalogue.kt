package ru.velvolor.youtubeblack

/** Медиатека сервера. */
data class ServerCatalogue(
    val owner: String? = null,
    val videos: List<ServerVideo> = emptyList(),
    val loading: Boolean = false,
    val error: String = "",
)
