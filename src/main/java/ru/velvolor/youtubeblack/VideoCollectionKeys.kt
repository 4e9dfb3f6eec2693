/*
 * Builds and checks the string keys that place videos in collections. A valid key is "source:"
 * with an 11-character YouTube id or a "vk_" hash, "derived:" with a UUID, or "server:" with a
 * positive number. source turns http or https links from VK and YouTube hosts into source keys.
 * local and remote choose a key for device or server videos, and entry tries the server copy
 * first, then the local one.
 */
package ru.velvolor.youtubeblack

import java.math.BigInteger
import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest

/** Canonical collection keys for videos. */
object VideoCollectionKeys {
    private val youtube = Regex("[A-Za-z0-9_-]{11}")
    private val vk = Regex("vk_[a-f0-9]{24}")
    private val serverCache = Regex("server_.+_[0-9]+")
    private val vkPath = Regex("/video(-?[0-9]{1,128})_([0-9]{1,128})/?")
    private val vkHosts = setOf(
        "vk.com", "www.vk.com", "m.vk.com", "vk.ru", "m.vk.ru",
        "vkvideo.ru",
    )
    private val youtubeHosts = setOf(
        "youtube.com", "www.youtube.com", "m.youtube.com", "music.youtube.com",
    )
    private val embedHosts = setOf(
        "youtube-nocookie.com", "www.youtube-nocookie.com",
    )

    /**
     * The server form must survive a round trip through Long, so "server:42" passes while
     * "server:042", "server:+42" and "server:0" fail.
     */
    fun valid(value: String): Boolean =
        (value.startsWith("source:") &&
            (youtube.matches(value.removePrefix("source:"))
                || vk.matches(value.removePrefix("source:")))) ||
            (value.startsWith("derived:") &&
                PrnCollectionKeys.uuid(value.removePrefix("derived:"))) ||
            (value.startsWith("server:") && value.removePrefix("server:").toLongOrNull()
                ?.let { it > 0L && it.toString() == value.removePrefix("server:") } == true)

    /**
     * Every failed require, URI parse error or bad number inside runCatching comes back as null,
     * so callers never see an exception.
     */
    fun source(value: String): String? = runCatching {
        require(value.isNotEmpty() && value.length <= 2_048)
        require(value.none { it.isWhitespace() || it == '\\' || it.code < 32 || it.code == 127 })
        val uri = URI(value)
        val scheme = uri.scheme?.lowercase()
        require(scheme in setOf("http", "https"))
        require(uri.userInfo == null)
        require(uri.port == -1 || uri.port == if (scheme == "https") 443 else 80)
        val host = uri.host?.lowercase() ?: return@runCatching null
        val path = uri.rawPath.orEmpty()
        if (host in vkHosts) {
            val match = vkPath.matchEntire(path) ?: return@runCatching null
            // BigInteger accepts up to 128 digits without overflow. Owner may be negative but not
            // zero, and id must be positive, so "/video-123_456" hashes "vk:-123_456".
            val owner = BigInteger(match.groupValues[1])
            val id = BigInteger(match.groupValues[2])
            require(owner.signum() != 0)
            require(id.signum() > 0)
            // VK videos are keyed by the first 12 bytes of a SHA-256 digest of "vk:owner_id".
            val bytes = MessageDigest.getInstance("SHA-256")
                .digest(("vk:" + "${owner}_$id").toByteArray(Charsets.UTF_8))
            "source:vk_" + bytes.take(12)
                .joinToString("") { "%02x".format(it.toInt() and 255) }
        } else {
            val id = when {
                host in setOf("youtu.be", "www.youtu.be") ->
                    Regex("/([A-Za-z0-9_-]{11})/?").matchEntire(path)
                        ?.groupValues?.get(1)
                // Exactly one query parameter whose decoded name is "v" must exist and carry a
                // value. "v=a&v=b" or a bare "v" throws, so the whole result is null.
                host in youtubeHosts && path in setOf("/watch", "/watch/") ->
                    uri.rawQuery.orEmpty().split('&')
                        .map { it.split('=', limit = 2) }
                        .filter {
                            URLDecoder.decode(it[0], "UTF-8") == "v"
                        }
                        .also { require(it.size == 1 && it.single().size == 2) }
                        .single()[1].let { URLDecoder.decode(it, "UTF-8") }
                host in youtubeHosts ->
                    Regex("/(?:shorts|live|embed|v)/([A-Za-z0-9_-]{11})/?")
                        .matchEntire(path)?.groupValues?.get(1)
                host in embedHosts ->
                    Regex("/embed/([A-Za-z0-9_-]{11})/?").matchEntire(path)
                        ?.groupValues?.get(1)
                else -> null
            }
            // Shorts, live and embed paths already matched the pattern, so this check mainly
            // guards the decoded watch value.
            id?.takeIf { youtube.matches(it) }?.let { "source:$it" }
        }
    }.getOrNull()

    /**
     * Returns null for audio, restricted items or items the owner cannot see. A derived key
     * replaces the source key, but only when a source key could be found.
     */
    fun local(video: LocalVideo, owner: String?): String? {
        val id = video.id
        if (video.isAudio
            || (id.startsWith("audio_") && !youtube.matches(id))
            || PrnAccess.isRestricted(video)
            || !localCommentVisibleInContext(video, owner)) {
            return null
        }
        // The serverId result acts only as a gate here, requiring the id to belong to this owner.
        // The key it builds is discarded.
        if (id.startsWith("server_")
            && (serverCache.matches(id) || !youtube.matches(id))
            && serverId(id, owner) == null) {
            return null
        }
        // A sourceUrl that is not blank but cannot be parsed gives null, with no fallback to
        // subtitleKey or id.
        val source = if (video.sourceUrl.isNotBlank()) {
            source(video.sourceUrl)
        } else {
            video.subtitleKey.takeIf(youtube::matches)?.let { "source:$it" }
                ?: id.takeIf(youtube::matches)?.let { "source:$it" }
        } ?: return null
        // commentExportId takes priority over the id-based derived key below.
        video.commentExportId?.takeIf(PrnCollectionKeys::uuid)
            ?.let { return "derived:$it" }
        if (video.isDerived) {
            id.removePrefix("commented_").takeIf(PrnCollectionKeys::uuid)
                ?.let { return "derived:$it" }
        }
        return source
    }

    /**
     * A stored collectionKey is used only if it is valid; otherwise the key is rebuilt from the
     * link.
     */
    fun remote(video: ServerVideo, owner: String?): String? =
        video.takeIf {
            owner != null && it.owner == owner && it.mediaType == "video"
                && !PrnAccess.isRestricted(it)
        }?.let { current ->
            val key = current.collectionKey
            if (valid(key)) key else source(current.link)
        }

    /**
     * If a remote video exists but remote() rejects it, the local copy is tried next.
     */
    fun entry(entry: LibraryEntry, owner: String?): String? =
        entry.remote?.let { remote(it, owner) } ?: entry.local?.let { local(it, owner) }

    /**
     * With owner "u1", "server_u1_42" becomes "server:42", while "server_u1_042" fails valid and
     * gives null.
     */
    private fun serverId(id: String, owner: String?): String? {
        if (owner == null) return null
        val prefix = "server_${owner}_"
        return id.takeIf { it.startsWith(prefix) }
            ?.let { "server:${it.removePrefix(prefix)}" }
            ?.takeIf(::valid)
    }
}
