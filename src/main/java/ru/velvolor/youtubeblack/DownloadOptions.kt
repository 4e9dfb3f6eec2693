package ru.velvolor.youtubeblack

import org.json.JSONObject

data class DownloadOptions(
    val height: Int = 720,
    val audioId: String = "",
    val audioKey: String = "",
    val audioLabel: String = "",
    val strict: Boolean = false,
    val audioOnly: Boolean = false,
    val legacyClients: Boolean = false,
    val provider: String = "ytdlp",
    val anonymous: Boolean = false,
    val requiresCookies: Boolean = false,
    val playlistTitle: String = "",
) {
    val usesYoutubeSession: Boolean
        get() = provider == "ytdlp" && !anonymous

    /**
     * Non-YouTube links always use anonymous yt-dlp without cookies, which keeps the cookie check
     * in selector() satisfied.
     */
    fun forSource(link: DownloadLink): DownloadOptions = if (link.isYoutube) {
        this
    } else copy(
        legacyClients = false,
        provider = "ytdlp",
        anonymous = true,
        requiresCookies = false,
    )

    /**
     * These keys are the ones parse reads back, and the title is capped at 180 characters on both
     * sides.
     */
    fun json(): String = JSONObject()
        .put("height", height).put("audio_id", audioId).put("audio_key", audioKey)
        .put("audio_label", audioLabel).put("strict", strict).put("audio_only", audioOnly)
        .put("legacy_clients", legacyClients).put("provider", provider)
        .put("anonymous", anonymous).put("requires_cookies", requiresCookies)
        .put("playlist_title", playlistTitle.take(180))
        .toString()

    fun selector(): String {
        // The require guards reject malformed values before the format selector is built.
        require(provider in downloadProviders)
        require(height in 0..8640)
        require(audioId.isEmpty() || audioId.matches(Regex("[A-Za-z0-9_.-]+")))
        require(!requiresCookies || usesYoutubeSession)
        if (audioOnly) return audioId.ifBlank { "bestaudio/best" }
        val cap = if (height > 0) "[height<=$height]" else ""
        // For example, height 720 with no audio id gives
        // "bv[height<=720]+(ba[ext=m4a]/ba)/b[ext=mp4][height<=720]".
        return if (audioId.isNotEmpty()) "bv$cap+$audioId" else "bv$cap+(ba[ext=m4a]/ba)/b[ext=mp4]$cap"
    }

    /**
     * The prefix keeps an audio-only file from sharing an id with the video download of the same
     * video.
     */
    fun storageId(videoId: String): String = if (audioOnly) "audio_$videoId" else videoId

    // Whether a peer serving a file at `height` with attached-audio `audioKey` can
    // satisfy this request: audio-only and auto quality (height 0) accept any peer
    // height, fixed-with-strict needs an exact match, and plain fixed accepts height 0
    // or anything up to the requested height. The attached-audio key always has to
    // match when one is set.
    fun matchesPeer(height: Int, audioKey: String): Boolean = (audioOnly || this.height == 0 || if (strict) height == this.height else height == 0 || height <= this.height) &&
        (this.audioKey.isEmpty() || this.audioKey == audioKey)

    companion object {
        fun parse(raw: String): DownloadOptions {
            // Blank input yields all defaults without parsing.
            if (raw.isBlank()) return DownloadOptions()
            val json = JSONObject(raw)
            val provider = json.optString("provider", "ytdlp")
            // Without an explicit legacy_clients flag, a custom yt-dlp audio id
            // implies legacy clients.
            val legacyClients = if (json.has("legacy_clients")) {
                json.optBoolean("legacy_clients")
            } else {
                provider == "ytdlp" && json.optString("audio_id").isNotBlank()
            }
            val anonymous = json.optBoolean("anonymous")
            // When requires_cookies is absent, it defaults to true only for yt-dlp with an
            // explicit anonymous=false and no legacy clients.
            val requiresCookies = json.optBoolean(
                "requires_cookies",
                provider == "ytdlp" && json.has("anonymous") && !anonymous && !legacyClients,
            )
            // selector() runs here only for its require checks, so malformed stored options make
            // parse throw IllegalArgumentException instead of reaching a download.
            return DownloadOptions(
                height = json.optInt("height", 720),
                audioId = json.optString("audio_id"),
                audioKey = json.optString("audio_key"),
                audioLabel = json.optString("audio_label"),
                strict = json.optBoolean("strict"),
                audioOnly = json.optBoolean("audio_only"),
                legacyClients = legacyClients,
                provider = provider,
                anonymous = anonymous,
                requiresCookies = requiresCookies,
                playlistTitle = json.optString("playlist_title").take(180),
            ).also { it.selector() }
        }
    }
}
