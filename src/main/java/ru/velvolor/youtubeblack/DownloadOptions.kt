/*
 * Describes how a download is configured and how its available formats are discovered.
 * DownloadOptions is serialized with json() and rebuilt with parse(), which validates it by
 * calling selector(). selector() turns the options into a yt-dlp format string.
 * loadDownloadChoices reads the Seal settings and session state, then queries yt-dlp directly or
 * tries the native extractor first. When that extractor fails, resolveDownloadChoices falls back
 * to anonymous yt-dlp, and canFallbackFromNewPipe decides which failures allow the fallback.
 */
package ru.velvolor.youtubeblack

import org.json.JSONObject
import android.content.Context
import android.util.Log
import com.yausername.youtubedl_android.YoutubeDLRequest
import java.io.IOException
import java.nio.file.FileSystemException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.schabi.newpipe.extractor.exceptions.ExtractionException

/**
 * Parsing a stored value runs selector(), so every instance built by parse has passed the same
 * checks as a request about to be run.
 */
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
    /**
     * Only yt-dlp with a non-anonymous request uses the signed-in session, so a "newpipe" provider
     * is never treated as using it.
     */
    val usesYoutubeSession: Boolean
        get() = provider == "ytdlp" && !anonymous

    /**
     * Non-YouTube links keep height and audio choices but are forced onto anonymous yt-dlp without
     * legacy clients or cookies.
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
     * Keys match those read by parse. The playlist title is cut to 180 characters here and again
     * when parsed.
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
        // In audio-only mode the height cap is ignored, and an empty or blank audio id falls back
        // to "bestaudio/best".
        if (audioOnly) return audioId.ifBlank { "bestaudio/best" }
        val cap = if (height > 0) "[height<=$height]" else ""
        // With height 720 and no audio id this gives
        // "bv[height<=720]+(ba[ext=m4a]/ba)/b[ext=mp4][height<=720]". With audio id "140" it gives
        // "bv[height<=720]+140". Height 0 leaves out the cap.
        return if (audioId.isNotEmpty()) "bv$cap+$audioId" else "bv$cap+(ba[ext=m4a]/ba)/b[ext=mp4]$cap"
    }

    /**
     * The prefix keeps an audio-only copy from sharing a storage id with the video of the same id.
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
        // Blank input yields the defaults. Malformed JSON throws JSONException from the
        // constructor, and out-of-range values throw IllegalArgumentException from the trailing
        // selector() call.
        fun parse(raw: String): DownloadOptions {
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
            // The default is true only when an explicit "anonymous": false is present for a
            // non-legacy yt-dlp request. For example, {"anonymous":false} gives requiresCookies
            // true, while {} gives false.
            val requiresCookies = json.optBoolean(
                "requires_cookies",
                provider == "ytdlp" && json.has("anonymous") && !anonymous && !legacyClients,
            )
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

/**
 * The only provider names selector() accepts; any other value fails its first require.
 */
val downloadProviders = setOf(
    "ytdlp",
    "newpipe"
)

/**
 * The work runs on Dispatchers.IO. The link must normalize, the current network must be allowed,
 * and restricted URLs must pass the access check before any extraction starts.
 */
suspend fun loadDownloadChoices(
    context: Context,
    url: String,
    processId: String
): DownloadChoices = withContext(Dispatchers.IO) {
    val link = requireNotNull(DownloadLink.normalize(url)) { "Неверная ссылка на видео" }
    val preferences = SealDownloadSettings.read(context)
    if (!preferences.allowsCurrentNetwork(context)) throw YoutubeMeteredNetworkException()
    if (PrnAccess.isRestrictedUrl(link.url)) PrnAccess.requireAccess()
    val cookies = link.isYoutube && YoutubeSession.useCookies(context)
    // Non-YouTube links, cookie sessions and settings that need yt-dlp go straight to yt-dlp.
    // Otherwise the native extractor is tried first, with anonymous yt-dlp as the fallback.
    if (!link.isYoutube || cookies || preferences.needsYoutubeDl()) {
        ytDlp(link, context, processId, preferences, cookies)
    } else {
        resolveDownloadChoices(
            newPipe = { DownloadChoices.parse(newPipeInfo(url), "newpipe") },
            anonymousYtDlp = {
                ytDlp(
                    link = link,
                    context = context,
                    processId = processId,
                    preferences = preferences,
                    cookies = false
                )
            }
        )
    }
}

private suspend fun ytDlp(
    link: DownloadLink,
    context: Context,
    processId: String,
    preferences: SealPreferences,
    cookies: Boolean
): DownloadChoices {
    // yt-dlp only dumps metadata for the single video as JSON here; no playlist is expanded.
    val request = YoutubeDLRequest(link.url).apply {
        addOption("--dump-single-json")
        addOption("--no-playlist")
        if (link.isYoutube) {
            addOption("--remote-components", "ejs:github")
        } else {
            addOption("--impersonate", "chrome")
        }
        applySourceHeaders(link)
        // A 12-second socket timeout and a single retry keep a failing lookup short.
        addOption("--socket-timeout", "12")
        addOption("--retries", "1")
        applySealNetwork(preferences)
    }
    val response = YoutubeDownloadRuntime.execute(
        context,
        request,
        processId,
        cookies,
        requireSession = cookies
    )
    // Choices are marked anonymous whenever no cookies were passed to the run.
    return DownloadChoices.parse(JSONObject(response.out), preferences = preferences, source = link.source)
        .copy(anonymous = !cookies)
}

/**
 * Each of these settings sends lookups to yt-dlp in loadDownloadChoices and
 * automaticDownloadOptions. This includes resolution -1, which automaticDownloadOptions maps to
 * height 0.
 */
fun SealPreferences.needsYoutubeDl(): Boolean = transferMode == TransferMode.LOCAL ||
        proxy.isNotBlank() || ipv4 || aria2 || customCommand || saveThumbnail ||
        saveSubtitles || sponsorBlock ||
        (cropArtwork && embedMetadata) || formatSort.isNotBlank() || legacyFormats ||
        audioFormat.isNotBlank() || audioBitrate != 0 || resolution == -1

fun automaticDownloadOptions(
    context: Context,
    audioOnly: Boolean,
    url: String? = null
): DownloadOptions {
    val preferences = SealDownloadSettings.read(context)
    val cookies = YoutubeSession.useCookies(context)
    val cookieAccess = cookies || preferences.needsYoutubeDl()
    // With cookies the provider is yt-dlp with requiresCookies set. Without cookies but with
    // yt-dlp-only settings, it is anonymous yt-dlp. Otherwise the provider is "newpipe".
    val options = DownloadOptions(
        height = preferences.resolution.coerceAtLeast(0),
        provider = if (cookieAccess) "ytdlp"
        else "newpipe",
        anonymous = cookieAccess && !cookies,
        requiresCookies = cookies,
        audioOnly = audioOnly
    )
    // A null or unnormalizable url returns the options unchanged.
    return DownloadLink.normalize(url.orEmpty())?.let { options.forSource(it) } ?: options
}

suspend fun resolveDownloadChoices(
    newPipe: suspend () -> DownloadChoices,
    anonymousYtDlp: suspend () -> DownloadChoices
): DownloadChoices = try {
    newPipe()
} catch (error: CancellationException) {
    throw error
} catch (error: Exception) {
    // If the coroutine was cancelled while the extractor failed, this throws instead of starting
    // yt-dlp.
    coroutineContext.ensureActive()
    if (!canFallbackFromNewPipe(error)) throw error
    val exactErrorType = error::class.java.simpleName
    Log.w(
        "DownloadChoices",
        "Native extractor unavailable ($exactErrorType); using downloader"
    )
    try {
        anonymousYtDlp()
    } catch (fallbackError: CancellationException) {
        throw fallbackError
    } catch (fallbackError: Exception) {
        coroutineContext.ensureActive()
        // The extractor error is attached as suppressed. The identity check matters because a
        // throwable cannot suppress itself without an IllegalArgumentException.
        if (fallbackError !== error) fallbackError.addSuppressed(error)
        throw fallbackError
    }
}

/**
 * The first 16 causes are checked, which also stops the walk on a cyclic cause chain.
 */
private fun canFallbackFromNewPipe(error: Exception): Boolean {
    // Errors anywhere in the first 16 causes that point to a local problem rule out the fallback.
    if (generateSequence<Throwable>(error) { it.cause }.take(16).toList().any { cause ->
            cause is SecurityException || cause is FileSystemException ||
                cause is IllegalStateException
        }
    ) return false
    // Because && binds tighter than ||, only IllegalArgumentException needs the exact message.
    // Extraction, I/O and JSON errors always qualify unless a cause was ruled out above.
    return error is ExtractionException ||
            error is IOException ||
            error is JSONException ||
            error is IllegalArgumentException &&
            error.message == "Не найдены доступные видеоформаты"
}
