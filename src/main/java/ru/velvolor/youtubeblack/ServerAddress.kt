/*
 * Reduces a typed server address to one canonical https origin and derives ids from it, so uids
 * from different servers never collide. Because id and owner both normalize first, equivalent
 * spellings map to the same id.
 */
package ru.velvolor.youtubeblack

import java.net.URI
import java.security.MessageDigest
import java.util.Locale

/** Normalizes an HTTPS server address and maps it to owner ids. */
internal object ServerAddress {
    fun normalize(input: String): String {
        val raw = input.trim()
        require(raw.isNotEmpty() && raw.none(Char::isWhitespace)) { "Введите адрес сервера" }
        val candidate = if (raw.contains("://")) raw else "https://$raw"
        val uri = URI(candidate)
        require(uri.scheme.equals("https", ignoreCase = true)) { "Нужен HTTPS-адрес сервера" }
        require(uri.rawUserInfo == null && uri.rawQuery == null && uri.rawFragment == null &&
            (uri.rawPath.isNullOrEmpty() || uri.rawPath == "/")) {
            "Укажите только адрес сервера, без пути и параметров"
        }
        val host = uri.host?.lowercase(Locale.ROOT)?.trimEnd('.')
            ?: throw IllegalArgumentException("Некорректный адрес сервера")
        // URI reports -1 when no port was given; port 0 is rejected.
        require(host.isNotEmpty() && uri.port in -1..65535 && uri.port != 0) { "Некорректный адрес сервера" }
        return buildString {
            append("https://").append(host)
            if (uri.port !in listOf(-1, 443)) append(':').append(uri.port)
        }
    }

    /**
     * The first 16 digest bytes become 32 lowercase hex characters, the form validOwner expects
     * after the s.
     */
    fun id(origin: String): String = MessageDigest.getInstance("SHA-256").digest(normalize(origin).toByteArray())
        .take(16).joinToString("") { "%02x".format(it) }
    fun owner(origin: String, uid: String): String {
        require(uid.matches(Regex("[0-9]{1,20}")))
        // The default server keeps plain uids; other servers get a prefix derived from their address
        return if (ServerAddress.normalize(origin) == ServerProfiles.DEFAULT_ORIGIN) uid else "s${id(origin)}_$uid"
    }
    fun validOwner(owner: String) = owner.matches(Regex("(?:[0-9]{1,20}|s[0-9a-f]{32}_[0-9]{1,20})"))
    fun uid(owner: String): String {
        require(validOwner(owner))
        // Prefixed owners yield the digits after the underscore; plain uids have none and return
        // whole.
        return owner.substringAfterLast('_')
    }
}
