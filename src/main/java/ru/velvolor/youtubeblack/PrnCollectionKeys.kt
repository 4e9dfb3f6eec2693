/*
 * Builds and checks the string keys that identify restricted videos in personal collections. A key
 * is a "source:" key with a 24-hex storage id for one of the listed hosts, a "derived:" UUID, or a
 * positive "server:" number. local and remote turn library items into keys, trying explicit ids
 * before source links and server ids. entry and playback choose which item to use, and
 * playerReference lets a valid explicit key take precedence.
 */
package ru.velvolor.youtubeblack

import java.util.UUID

object PrnCollectionKeys {
    private val source = Regex("source:(?:audio_)?(?:pornhub|xvideos|xnxx|redtube|youporn|redgifs)_[a-f0-9]{24}")

    /**
     * Only the canonical lowercase form passes, because the round-tripped string must equal the
     * input; a parse failure gives false.
     */
    fun uuid(value: String): Boolean = runCatching { UUID.fromString(value).toString() == value }.getOrDefault(false)

    fun valid(value: String): Boolean = source.matches(value) ||
        value.startsWith("derived:") && uuid(value.removePrefix("derived:")) ||
        value.startsWith("server:") && value.removePrefix("server:").toLongOrNull()?.let { it > 0L && it.toString() == value.removePrefix("server:") } == true

    fun local(video: LocalVideo, owner: String?): String? {
        if (!PrnAccess.isRestricted(video)) return null
        if (!localCommentVisibleInContext(video, owner)) return null
        val local = video.id.removePrefix("audio_")
        // A server copy that fails the owner check gets no key at all, rather than falling through
        // to its source link.
        if (local.startsWith("server_") && serverId(local, owner) == null) return null
        if (uuid(video.commentExportId)) return "derived:${video.commentExportId}"
        if (video.id.startsWith("commented_")) video.id.removePrefix("commented_").takeIf(::uuid)?.let { return "derived:$it" }

        val restrictedSource = DownloadLink.normalize(video.sourceUrl)?.takeIf { !it.isYoutube }
        return if (restrictedSource != null) "source:${if (video.isAudio) "audio_" else ""}${restrictedSource.storageId}" else if (PrnAccess.isRestrictedId(video.id)) "source:${video.id}" else serverId(video.id, owner)
    }

    fun remote(video: ServerVideo, owner: String?): String? {
        if (owner == null || video.owner != owner || !PrnAccess.isRestricted(video)) return null
        // A stored key that fails valid is skipped, and the derivation below is used.
        video.collectionKey?.takeIf(::valid)?.let { return it }
        video.derivedId?.let { return "derived:$it" }
        val restrictedSource = DownloadLink.normalize(video.link)?.takeIf { !it.isYoutube }
        return if (restrictedSource != null) "source:${if (video.mediaType == "audio") "audio_" else ""}${restrictedSource.storageId}" else video.id.takeIf { it > 0L }?.let { "server:$it" }
    }

    fun entry(entry: LibraryEntry, owner: String?): String? = entry.remote?.let { remote(it, owner) } ?: entry.local?.let { local(it, owner) }

    fun playback(id: String, owner: String?, locals: List<LocalVideo>, remotes: List<ServerVideo>): String? {
        val localId = id.removePrefix("local_")
        locals.firstOrNull { it.id == localId }?.let { return local(it, owner) }
        remotes.firstOrNull { it.offlineId == localId || "server_${it.owner}_${it.id}" == id }?.let { return remote(it, owner) }
        // When neither list matches, a restricted bare id becomes a source key; any other id must
        // have the form "server_<owner>_<n>".
        return if (PrnAccess.isRestrictedId(localId)) "source:$localId" else serverId(localId, owner)
    }

    fun playerReference(id: String, owner: String?, locals: List<LocalVideo>, remotes: List<ServerVideo>, explicit: String? = null): String? =
        playback(id, owner, locals, remotes).takeIf { it != null }?.let { explicit?.takeIf(::valid) ?: it }

    /**
     * For example, owner "42" and id "server_42_7" give "server:7", while "server_43_7" gives
     * null.
     */
    private fun serverId(id: String, owner: String?): String? = owner
        ?.let { "server_${it}_" }
        ?.takeIf(id::startsWith)
        ?.let { "server:${id.removePrefix(it)}" }
        ?.takeIf(::valid)
}

