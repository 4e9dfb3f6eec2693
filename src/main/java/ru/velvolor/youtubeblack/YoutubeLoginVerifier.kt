/*
 * Checks that a Netscape-format cookie jar holds a signed-in YouTube account, then proves it works
 * by running a single-video metadata request through YoutubeDLRequest with those cookies.
 * verifyYoutubeLoginCandidate validates the inputs, writes the cookies to a temporary file, runs
 * the request and checks the JSON it returns. It saves the session only after every check passes.
 * verifyYoutubeLogin supplies the real runner, and restoreYoutubeLogin replays a saved session
 * under a shared mutex. A session revision is read first and must still match when the check
 * starts, so cookies are not saved for a session that changed in the meantime.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import com.yausername.youtubedl_android.YoutubeDLRequest
import java.io.File
import java.net.URI
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Account-session cookie names; at least one must be present alongside LOGIN_INFO.
 */
private val youtubeAccountCookieNames = setOf("SAPISID", "__Secure-1PAPISID", "__Secure-3PAPISID")
/**
 * Shared by all restoreYoutubeLogin calls so only one restore runs at a time.
 */
private val restoreYoutubeLoginLock = Mutex()

fun hasYoutubeAccountCookies(jar: String): Boolean {
    // Epoch seconds, the unit of the jar's expiry field.
    val now = System.currentTimeMillis() / 1000L
    // Names of unexpired secure cookies with path "/" set for youtube.com in a Netscape cookie jar.
    val names = jar.lineSequence().mapNotNull { line ->
        val entry = when {
            // HttpOnly cookies are written as comment lines with this prefix, so the prefix is
            // stripped and the entry kept; every other '#' line is a real comment.
            line.startsWith("#HttpOnly_") -> line.removePrefix("#HttpOnly_")
            line.startsWith('#') -> return@mapNotNull null
            else -> line
        }
        val fields = entry.split('\t')
        // Fields are domain, subdomain flag, path, secure flag, expiry, name and value; lines
        // without exactly seven fields, not secure, not on path "/" or with a blank value are
        // dropped.
        if (fields.size != 7 || fields[3] != "TRUE" || fields[2] != "/" || fields[6].isBlank()) {
            return@mapNotNull null
        }
        val domain = fields[0].lowercase(Locale.ROOT)
        val includeSubdomains = when (fields[1]) {
            "TRUE" -> true
            "FALSE" -> false
            else -> return@mapNotNull null
        }
        if (includeSubdomains != domain.startsWith('.')) return@mapNotNull null
        val host = domain.removePrefix(".")
        if (host != "www.youtube.com" && (host != "youtube.com" || !includeSubdomains)) return@mapNotNull null
        val expires = fields[4]
        // An empty or "0" expiry marks a session cookie, which is kept; otherwise an unparsable or
        // past timestamp drops the cookie.
        if (expires.isNotEmpty() && expires != "0") {
            val expiry = expires.toLongOrNull()
            if (expiry == null || expiry <= now) return@mapNotNull null
        }
        fields[5]
    }.toSet()
    // Example: LOGIN_INFO plus __Secure-3PAPISID gives true, while LOGIN_INFO alone gives false.
    return "LOGIN_INFO" in names && names.any { it in youtubeAccountCookieNames }
}

suspend fun verifyYoutubeLogin(
    context: Context,
    cookies: String,
    userAgent: String,
    url: String,
    processId: String,
    revision: String?
): DownloadChoices = verifyYoutubeLoginCandidate(context, cookies, userAgent, url, processId, revision = revision) { request, id ->
    val response = YoutubeDownloadRuntime.execute(context, request, id, false, false)
    // Stderr that reports an expired session becomes YoutubeLoginRequiredException instead of a
    // later JSON parse failure.
    if (youtubeSessionExpired(response.err)) throw YoutubeLoginRequiredException()
    response.out
}

suspend fun restoreYoutubeLogin(context: Context, url: String, processId: String): DownloadChoices? {
    // The lock covers both reading and verifying, so two restores cannot interleave.
    restoreYoutubeLoginLock.withLock {
        val normalized = YoutubeLink.normalize(url) ?: return null
        val revision = YoutubeSession.verificationRevision(context) ?: return null
        val session = withContext(Dispatchers.IO) {
            // Any failure to read the session counts as no saved session.
            runCatching { YoutubeSession.readSavedSession(context, revision) }.getOrNull()
        } ?: return null
        return try {
            verifyYoutubeLogin(context, session.first, session.second, normalized, processId, revision)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            null
        }
    }
}

internal suspend fun verifyYoutubeLoginCandidate(
    context: Context,
    cookies: String,
    userAgent: String,
    url: String,
    processId: String,
    timeoutMs: Long = 25_000L,
    revision: String? = YoutubeSession.verificationRevision(context),
    execute: suspend (YoutubeDLRequest, String) -> String
): DownloadChoices = withTimeoutOrNull(timeoutMs) {
    withContext(Dispatchers.IO) {
        // A null revision, or one that no longer matches the stored one, fails here before any
        // network work.
        check(revision != null && YoutubeSession.verificationRevision(context) == revision) { "Сессия YouTube изменилась. Попробуйте ещё раз." }
        require(hasYoutubeAccountCookies(cookies)) { "Войдите в аккаунт YouTube." }
        require(userAgent.isNotBlank() && userAgent.length <= 2048 && userAgent.none { it == '\r' || it == '\n' || it == '\u0000' })
        require(processId.isNotBlank())
        val normalized = requireNotNull(YoutubeLink.normalize(url)) { "Не удалось открыть ссылку YouTube." }
        ensureActive()
        val network = SealDownloadSettings.read(context)
        // The request takes a cookie file path, so the cookies go to a temporary file, and the
        // finally block deletes it on every outcome.
        val candidate = File.createTempFile("youtube-session-candidate-", ".txt", context.cacheDir)
        try {
            candidate.writeText(cookies, Charsets.UTF_8)
            val request = YoutubeDLRequest(normalized).apply {
                addOption("--dump-single-json")
                addOption("--no-playlist")
                addOption("--remote-components", "ejs:github")
                addOption("--socket-timeout", "12")
                addOption("--retries", "1")
                addOption("--cookies", candidate.absolutePath)
                addOption("--user-agent", userAgent)
                applySealNetwork(network)
            }
            val response = execute(request, processId)
            val parsed = JSONObject(response)
            ensureActive()
            // For a normalized link ending in "watch?v=ID", the text after the first "v=" is ID.
            // The returned id must equal it, so JSON for a different video is rejected.
            require(parsed.optString("id") == normalized.substringAfter("v=")) { "Не удалось проверить доступ к этому видео." }
            val choices = DownloadChoices.parse(parsed, preferences = network)
            require(hasPlayableYoutubeFormats(parsed)) { "Не найдены доступные видеоформаты" }
            // The jar is read back after the run, so the saved cookies are whatever the file holds
            // then, and they must pass the account check again.
            val verifiedCookies = candidate.readText(Charsets.UTF_8)
            require(hasYoutubeAccountCookies(verifiedCookies)) { "Войдите в аккаунт YouTube ещё раз." }
            ensureActive()
            YoutubeSession.saveVerified(context, verifiedCookies, userAgent, revision)
            choices
        } finally {
            candidate.delete()
        }
    }
} ?: throw YoutubeLoginCheckTimeoutException()

internal fun hasPlayableYoutubeFormats(info: JSONObject): Boolean {
    fun hasCodec(format: JSONObject, field: String): Boolean =
        format.optString(field).let { it.isNotBlank() && it != "none" && it != "null" }

    // With no formats array, nothing counts as playable.
    val source = info.optJSONArray("formats") ?: return false
    val formats = List(source.length()) { source.getJSONObject(it) }.filter { format ->
        if (format.optBoolean("has_drm")) return@filter false
        // A format is dropped if its URL fails to parse, is not https, has no host or carries user
        // info.
        runCatching {
            val url = URI(format.optString("url"))
            url.scheme == "https" && !url.host.isNullOrBlank() && url.rawUserInfo == null
        }.getOrDefault(false)
    }
    val video = formats.filter { format ->
        hasCodec(format, "vcodec") && format.optInt("height") > 0 && format.optString("ext") in setOf("mp4", "webm")
    }
    // Returns true for a muxed video format, or for video-only formats plus a separate audio-only
    // stream. Example: a 720p mp4 with vcodec avc1 and acodec none, plus an m4a with vcodec none
    // and acodec mp4a, gives true; the mp4 alone gives false.
    return video.any { hasCodec(it, "acodec") } || (video.isNotEmpty() && formats.any { format ->
        format.optString("vcodec") == "none" && hasCodec(format, "acodec") && format.optString("ext") in setOf("m4a", "webm")
    })
}
