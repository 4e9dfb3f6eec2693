package ru.velvolor.youtubeblack

/**
 * The signed-in account of one server: its numeric uid, bearer token and origin. Data class, so
 * two credentials are equal when all three match.
 */
data class CloudCredentials(val uid: String, val token: String, val origin: String) {
    /** Library owner id of this account; plain on the default server (ServerAddress.owner). */
    val owner: String get() = ServerAddress.owner(origin, uid)
}
