/*
 * Turns a YouTube URL from a known host into the canonical watch URL, or returns null when the
 * host, path or video id is not recognised.
 */
package ru.velvolor.youtubeblack

import java.net.URI
import java.util.Locale

object YoutubeLink {
    /** youtube.com, youtu.be, Shorts, Live and Music hosts. */
    fun normalize(input: String): String? = try {
        val uri = URI(input.trim())
        // Only http and https without user info pass. A failed require throws, and the outer catch
        // turns that into null.
        require(uri.scheme in listOf("https", "http") && uri.userInfo == null)
        val id = when (uri.host?.lowercase(Locale.ROOT)) {
            "youtu.be" -> uri.path.trim('/').split('/').first()
            "youtube.com",
            "www.youtube.com",
            "m.youtube.com",
            "music.youtube.com",
            -> {
                val parts = uri.path.trim('/').split('/')
                if (parts.first() in listOf("shorts", "live", "embed")) {
                    parts.getOrNull(1)
                } else if (uri.path == "/watch") {
                    // Takes the first v= parameter in any position, so ?t=5&v=abcDEF12345 yields
                    // abcDEF12345.
                    uri.rawQuery
                        ?.split('&')
                        ?.firstOrNull { it.startsWith("v=") }
                        ?.substringAfter("v=")
                } else {
                    null
                }
            }
            else -> null
        }
        require(id != null && id.matches(Regex("[A-Za-z0-9_-]{11}")))
        "https://www.youtube.com/watch?v=$id"
    } catch (_: Throwable) {
        null
    }
}
