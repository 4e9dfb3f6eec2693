/*
 * Turns a pasted link into a canonical DownloadLink for one supported source, or null when the
 * link is unusable. normalize checks the scheme, credentials and port, tries YoutubeLink first,
 * then dispatches on the lowercased host to a per-site helper. Each helper pulls an id from the
 * path or query and rebuilds a fixed canonical URL. Helpers reject input either by returning null
 * or by failing a require, and runCatching in normalize turns both into null. storageId maps a
 * link to a file-safe key; fromStorageId and validStorageId check such keys, optionally prefixed
 * with "audio_", but only YouTube keys map back to a link.
 */
package ru.velvolor.youtubeblack

import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest

/**
 * Exactly 11 characters from this alphabet; used to recognise bare YouTube storage keys.
 */
private val youtubeId = Regex("[A-Za-z0-9_-]{11}")
/**
 * Group 1 captures the top-level domain so the canonical URL stays on the same mirror, e.g.
 * m.pornhub.net yields "net".
 */
private val pornhubHost = Regex("(?:(?:www|m|[a-z]{2})\\.)?pornhub\\.(com|net|org)")
private val pornhubId = Regex("[a-z0-9]{1,128}")
/**
 * Has the shape storageId produces for non-YouTube links when source.key is one of these names:
 * key, underscore, then 24 hex digits.
 */
private val externalStorageId = Regex("(?:pornhub|xvideos|xnxx|redtube|youporn|redgifs)_[a-f0-9]{24}")

private val xvideosHosts = setOf(
    "xvideos.com", "www.xvideos.com", "m.xvideos.com", "fr.xvideos.com",
    "de.xvideos.com", "it.xvideos.com", "flashservice.xvideos.com",
    "xvideos2.com", "www.xvideos2.com", "m.xvideos2.com", "fr.xvideos2.com", "de.xvideos2.com", "it.xvideos2.com",
    "xvideos.es", "www.xvideos.es"
)
/**
 * Only these hosts are accepted for /embedframe/ paths.
 */
private val xvideosEmbedHosts = setOf("www.xvideos.com", "flashservice.xvideos.com")
private val xnxxHosts = setOf("xnxx.com", "www.xnxx.com", "m.xnxx.com", "xnxx.es", "www.xnxx.es", "m.xnxx.es")

/**
 * The dot is optional, so ids with letters match /video.abc and numeric ids match /video123; one
 * trailing slug segment is allowed.
 */
private val xvideosPage = Regex("/video\\.?([a-z0-9]{1,128})(?:/[^/]+)?/?")
private val xvideosEmbed = Regex("/embedframe/([a-z0-9]{1,128})/?")
private val xnxxPage = Regex("/video-?([a-z0-9]{1,128})/(?:[^/]+/?)?")

private val redtubeHosts = setOf("redtube.com", "www.redtube.com", "m.redtube.com", "de.redtube.com", "fr.redtube.com", "it.redtube.com", "es.redtube.com", "jp.redtube.com")
private val redtubePage = Regex("/([0-9]{1,128})/?")
private val numericId = Regex("[0-9]{1,128}")

private val youpornHosts = setOf("youporn.com", "www.youporn.com")
private val youpornPage = Regex("/(?:watch|embed)/([0-9]{1,128})(?:/[^/&]+)?/?")

private val redgifsHosts = setOf("redgifs.com", "www.redgifs.com")
private val redgifsPage = Regex("/(?:watch|ifr)/([A-Za-z0-9]{1,128})/?")

data class DownloadLink(
    val id: String,
    val url: String,
    val source: MediaSource,
) {
    val isYoutube: Boolean get() = source == MediaSource.YOUTUBE

    // Non-YouTube ids are hashed as "key:id", e.g. "xnxx:123". The first 12 digest bytes are kept,
    // and each is masked to 0..255 so it formats as two hex digits, giving "xnxx_" plus 24 hex
    // characters.
    val storageId: String
        get() {
            if (isYoutube) return id
            val prefix = source.key
            val digest = MessageDigest.getInstance("SHA-256")
                .digest("${source.key}:$id".toByteArray())
                .take(12)
                .joinToString("") { "%02x".format(it.toInt() and 0xff) }
            return "${prefix}_$digest"
        }

    companion object {
        fun normalize(raw: String): DownloadLink? = runCatching {
            val input = raw.trim()
            val uri = URI(input)
            // Malformed input makes URI throw, which runCatching also turns into null.
            require(uri.scheme in listOf("https", "http") && uri.userInfo == null)
            // Accepts only an omitted port or the scheme's default port.
            require(uri.port == -1 || uri.port == if (uri.scheme == "https") 443 else 80)

            YoutubeLink.normalize(input)?.let {
                // The id is everything after the first "v=" in YoutubeLink's normalized URL.
                return@runCatching DownloadLink(it.substringAfter("v="), it, MediaSource.YOUTUBE)
            }
            // A URI without a parsed host yields null.
            val host = uri.host?.lowercase() ?: return@runCatching null
            pornhubHost.matchEntire(host)?.groupValues?.get(1)?.let { return@runCatching normalizePornhub(uri, it) }
            if (host in xvideosHosts) return@runCatching normalizeXvideos(uri, host)
            if (host in xnxxHosts) return@runCatching normalizeXnxx(uri, host)
            if (host in redtubeHosts || host == "embed.redtube.com") return@runCatching normalizeRedtube(uri, host)
            if (host in youpornHosts) return@runCatching normalizeYouporn(uri)
            if (host in redgifsHosts) return@runCatching normalizeRedgifs(uri)
            null
        }.getOrNull()

        private fun normalizePornhub(uri: URI, mirror: String): DownloadLink {
            val path = uri.rawPath
            // The query form needs exactly one viewkey parameter, whose value is percent-decoded;
            // the embed form takes whatever follows /embed/, with one trailing slash removed.
            val key = if (path == "/view_video.php" || path == "/video/show") {
                URLDecoder.decode(
                    uri.rawQuery.orEmpty().split('&').filter { it.substringBefore('=') == "viewkey" }
                        .also { require(it.size == 1) }.single().substringAfter('=', ""),
                    "UTF-8"
                )
            } else {
                val embed = path.orEmpty().removeSuffix("/")
                require(embed.startsWith("/embed/"))
                embed.substringAfter("/embed/")
            }
            // Validation runs after decoding, so an encoded character that decodes to anything but
            // lowercase letters and digits fails.
            require(pornhubId.matches(key))
            return DownloadLink(key, "https://www.pornhub.$mirror/view_video.php?viewkey=$key", MediaSource.PORNHUB)
        }

        private fun normalizeXvideos(uri: URI, host: String): DownloadLink? {
            val path = uri.rawPath.orEmpty()
            // For flashservice the page pattern is skipped, so only its embed paths produce an id.
            val match = if (host in xvideosEmbedHosts && path.startsWith("/embedframe/")) xvideosEmbed.matchEntire(path)
            else xvideosPage.takeIf { host != "flashservice.xvideos.com" }?.matchEntire(path)
            val id = match?.groupValues?.get(1) ?: return null
            val root = when {
                host.endsWith("xvideos2.com") -> "xvideos2.com"
                host.endsWith("xvideos.es") -> "xvideos.es"
                else -> "xvideos.com"
            }
            // E.g. id "k1ab" gives /videok1ab rewritten as /video.k1ab/_, while id "123" gives
            // /video123/_.
            val dot = if (id.any { !it.isDigit() }) "." else ""
            return DownloadLink(id, "https://www.$root/video$dot$id/_", MediaSource.XVIDEOS)
        }

        private fun normalizeXnxx(uri: URI, host: String): DownloadLink? {
            val id = xnxxPage.matchEntire(uri.rawPath.orEmpty())?.groupValues?.get(1) ?: return null
            val root = if (host.endsWith("xnxx.es")) "xnxx.es" else "xnxx.com"
            return DownloadLink(id, "https://www.$root/video-$id/_", MediaSource.XNXX)
        }

        private fun normalizeRedtube(uri: URI, host: String): DownloadLink? {
            // On the embed host the path must be empty or "/" and exactly one "id" parameter must
            // exist; its name is decoded before comparing.
            val id = if (host == "embed.redtube.com") {
                require(uri.rawPath.orEmpty() in listOf("", "/"))
                URLDecoder.decode(
                    uri.rawQuery.orEmpty().split('&')
                        .filter { URLDecoder.decode(it.substringBefore('='), "UTF-8") == "id" }
                        .also { require(it.size == 1) }.single().substringAfter('=', ""),
                    "UTF-8"
                )
            } else {
                redtubePage.matchEntire(uri.rawPath.orEmpty())?.groupValues?.get(1) ?: return null
            }
            // Both forms must end with an all-digit id.
            require(numericId.matches(id))
            return DownloadLink(id, "https://www.redtube.com/$id", MediaSource.REDTUBE)
        }

        private fun normalizeYouporn(uri: URI): DownloadLink? {
            val id = youpornPage.matchEntire(uri.rawPath.orEmpty())?.groupValues?.get(1) ?: return null
            return DownloadLink(id, "https://www.youporn.com/watch/$id/", MediaSource.YOUPORN)
        }

        private fun normalizeRedgifs(uri: URI): DownloadLink? {
            // Lowercasing makes differently capitalised links yield the same id and storage key.
            val id = redgifsPage.matchEntire(uri.rawPath.orEmpty())?.groupValues?.get(1)?.lowercase() ?: return null
            return DownloadLink(id, "https://www.redgifs.com/watch/$id", MediaSource.REDGIFS)
        }

        fun fromStorageId(storageId: String): DownloadLink? {
            // Tries the key as is, then with one "audio_" prefix removed; hashed keys of other
            // sources never match and give null.
            val youtube = sequenceOf(storageId, storageId.removePrefix("audio_")).firstOrNull(youtubeId::matches)
            return youtube?.let { DownloadLink(it, "https://www.youtube.com/watch?v=$it", MediaSource.YOUTUBE) }
        }

        /**
         * Accepts a YouTube id or a hashed key, bare or behind one "audio_" prefix; the third
         * clause only applies when that prefix was actually present.
         */
        fun validStorageId(storageId: String): Boolean = youtubeId.matches(storageId) ||
            externalStorageId.matches(storageId) ||
            storageId.removePrefix("audio_").let { it != storageId && (youtubeId.matches(it) || externalStorageId.matches(it)) }
    }
}
