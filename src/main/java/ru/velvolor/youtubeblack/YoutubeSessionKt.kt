/*
 * Accepts only HTTPS URLs with no user info, on the default port or 443, whose host is
 * youtube.com, a subdomain of it, youtu.be, or two Google account and consent hosts; a URL that
 * fails to parse gives false.
 */
package ru.velvolor.youtubeblack

import java.net.URI
import java.util.Locale

internal fun isAllowedYoutubeSessionUrl(url: String): Boolean = runCatching {
    val uri = URI(url)
    // A URI with no host, such as a relative one, is rejected.
    val host = uri.host?.lowercase(Locale.ROOT) ?: return@runCatching false
    "https".equals(uri.scheme, ignoreCase = true) &&
        uri.rawUserInfo == null &&
        uri.port in listOf(-1, 443) &&
        (host == "youtube.com" ||
            host.endsWith(".youtube.com") ||
            host == "youtu.be" ||
            host == "accounts.google.com" ||
            host == "consent.google.com")
}.getOrDefault(false)
