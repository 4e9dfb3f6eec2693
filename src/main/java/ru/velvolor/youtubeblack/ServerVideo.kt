/*
 * Describes one catalogue entry and converts it to and from JSON: parse checks the owner against
 * the origin and normalizes the fields, json writes them back, and the computed properties derive
 * the YouTube ID, the comment state and the offline key from the stored fields.
 */
package ru.velvolor.youtubeblack

import org.json.JSONObject

/** Metadata of a video or audio entry in a server catalogue. */
data class ServerVideo(
    val owner: String,
    val id: Long,
    val title: String,
    val author: String,
    val link: String,
    val duration: Long,
    val size: Long,
    val added: Long,
    val available: Boolean,
    val mime: String,
    val mediaType: String,
    val revision: String,
    val sha256: String,
    val origin: String = "https://catalog.example",
    val height: Int = 0,
    val audioKey: String = "",
    val durationMs: Long = duration * 1000L,
    val commentTimeline: List<CommentVideoTimelineSpan> = emptyList(),
    val containsComments: Boolean = false,
    val isPrn: Boolean = false,
    val collectionKey: String = "",
) {
    /**
     * Takes the text after the first "v=" in the normalized link, or the whole normalized string
     * if it has none.
     */
    val youtubeId: String? get() = YoutubeLink.normalize(link)?.substringAfter("v=")
    val derivedId: String? get() = commentVideoDerivedId(link)
    /**
     * Because && binds tighter than ||, only "video" entries can count as commented, either
     * through a non-empty timeline or through the flag.
     */
    val isCommented: Boolean get() = mediaType == "video" && commentTimeline.isNotEmpty() || mediaType == "video" && containsComments
    /**
     * For example, an audio entry with a YouTube ID gives "audio_<id>", an "video/mp4" entry gives
     * the bare ID, and anything else, such as owner "a" with id 7, gives "server_a_7".
     */
    val offlineId: String get() = when {
        mediaType == "audio" && youtubeId != null -> "audio_${youtubeId!!}"
        mediaType == "video" && mime == "video/mp4" && youtubeId != null -> youtubeId!!
        else -> "server_${owner}_$id"
    }

    /**
     * added is kept in milliseconds but written in seconds (5_500 becomes 5), which parse
     * multiplies back; contains_comments writes isCommented, not the raw flag.
     */
    fun json(): JSONObject = JSONObject()
        .put("id", id).put("title", title).put("author", author).put("link", link)
        .put("duration", duration).put("size", size).put("added", added / 1000L)
        .put("available", available).put("mime", mime).put("media_type", mediaType)
        .put("revision", revision).put("sha256", sha256).put("origin", origin)
        .put("height", height).put("audio_key", audioKey).put("duration_ms", durationMs)
        .put("comment_timeline", commentVideoTimelineJson(commentTimeline))
        .put("contains_comments", isCommented)
        .put("kind", if (derivedId != null) "commented_video" else "original")
        .put("restricted_media", isPrn || PrnAccess.isRestrictedUrl(link))
        .put("collection_key", collectionKey)

    companion object {
        fun parse(
            owner: String, j: JSONObject,
            origin: String = j.optString("origin", "https://catalog.example"),
        ): ServerVideo {
            // Throws IllegalArgumentException when the owner does not match the address built from
            // the origin.
            require(ServerAddress.owner(origin, ServerAddress.uid(owner)) == owner) {
                "Каталог другого сервера"
            }
            // duration_ms wins; otherwise seconds are scaled, so a duration of 90 gives 90000.
            val duration = j.optLong("duration_ms", j.optLong("duration") * 1000L)
            val timeline = commentVideoReadTimeline(j.optJSONArray("comment_timeline"), duration)
            val restricted = j.optBoolean("restricted_media") ||
                PrnAccess.isRestrictedUrl(j.optString("link"))
            val collectionKey = j.optString("collection_key")
            // Restricted entries use a different key check, and a key that fails it is stored as
            // "".
            val validCollectionKey = if (restricted) {
                PrnCollectionKeys.valid(collectionKey)
            } else {
                VideoCollectionKeys.valid(collectionKey)
            }
            // id and title are required and throw if absent; a height outside 0..8640 becomes 0;
            // the comment flag falls back from the timeline to contains_comments, then
            // has_comments, then kind "commented_video" when no timeline key exists.
            return ServerVideo(owner, j.getLong("id"), j.getString("title"),
                j.optString("author"), j.optString("link"), j.optLong("duration"),
                j.optLong("size"), j.optLong("added") * 1000L, j.optBoolean("available"),
                j.optString("mime", "video/mp4"), j.optString("media_type", "video"),
                j.optString("revision"), j.optString("sha256"), origin,
                j.optInt("height", 0).takeIf { it in 0..8_640 } ?: 0,
                knownAudioKey(j.optString("audio_key")),
                duration, timeline, timeline.isNotEmpty() ||
                    j.optBoolean("contains_comments", j.optBoolean("has_comments",
                        !j.has("comment_timeline") && j.optString("kind") == "commented_video")),
                restricted, if (validCollectionKey) collectionKey else "")
        }
    }
}
