package ru.velvolor.youtubeblack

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
import org.json.JSONObject
import org.schabi.newpipe.extractor.exceptions.ExtractionException

val downloadProviders = setOf(
    "ytdlp",
    "newpipe"
)

suspend fun loadDownloadChoices(
    context: Context,
    url: String,
    processId: String
): DownloadChoices = withContext(Dispatchers.IO) {
    val link = requireNotNull(DownloadLink.normalize(url)) { "Неверная ссылка на видео" }
    val preferences = SealDownloadSettings.read(context)
    // The network policy is checked before any extraction request is made.
    if (!preferences.allowsCurrentNetwork(context)) throw YoutubeMeteredNetworkException()
    if (PrnAccess.isRestrictedUrl(link.url)) PrnAccess.requireAccess()
    val cookies = link.isYoutube && YoutubeSession.useCookies(context)
    // Non-YouTube links, cookie sessions and settings that need yt-dlp features go straight to
    // yt-dlp. Otherwise NewPipe is tried first, with anonymous yt-dlp as the fallback.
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
    val request = YoutubeDLRequest(link.url).apply {
        addOption("--dump-single-json")
        addOption("--no-playlist")
        if (link.isYoutube) {
            addOption("--remote-components", "ejs:github")
        } else {
            addOption("--impersonate", "chrome")
        }
        applySourceHeaders(this, link)
        addOption("--socket-timeout", "12")
        addOption("--retries", "1")
        applySealNetwork(this, preferences)
    }
    val response = YoutubeDownloadRuntime.execute(
        context,
        request,
        processId,
        cookies,
        cookies = cookies
    )
    return DownloadChoices.parse(JSONObject(response.out), preferences = preferences, source = link.source)
        .copy(cookiesRequired = !cookies)
}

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
    val options = DownloadOptions(
        resolution = preferences.resolution.coerceAtLeast(0),
        provider = if (cookieAccess) "ytdlp"
        else "newpipe",
        native = cookieAccess && !cookies,
        auto = cookies,
        audioOnly = audioOnly
    )
    // A null or unparseable URL leaves the options unchanged.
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
    // A non-cancellation error can still arrive after the coroutine was cancelled; this rethrows
    // the cancellation instead of starting the fallback.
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
        // The NewPipe error is kept as suppressed so both failures are visible; the identity check
        // is needed because a throwable cannot suppress itself.
        if (fallbackError !== error) fallbackError.addSuppressed(error)
        throw fallbackError
    }
}

private fun canFallbackFromNewPipe(error: Exception): Boolean {
    // Errors anywhere in the first 16 causes that point to a local problem rule out the fallback.
    if (generateSequence<Throwable>(error) { it.cause }.take(16).toList().any { cause ->
            cause is SecurityException || cause is FileSystemException ||
                cause is IllegalStateException
        }
    ) return false
    // && binds tighter than ||, so the message check limits only IllegalArgumentException; any
    // other exception type propagates without fallback.
    return error is ExtractionException ||
            error is IOException ||
            error is JSONException ||
            error is IllegalArgumentException &&
            error.message == "Не найдены доступные видеоформаты"
}
