/*
 * Turns user-supplied YouTube playlist links into one canonical URL, fetches that playlist through
 * youtube-dl as a flat JSON dump, and reduces its entries to unique watch links.
 * loadYoutubePlaylist normalizes the URL again, checks the network policy from
 * SealDownloadSettings, runs the request and passes the JSON to parseYoutubePlaylist.
 * MAX_PLAYLIST_ENTRIES caps both the request and the parse loop.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import com.yausername.youtubedl_android.YoutubeDLRequest
import java.net.URI
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

private const val MAX_PLAYLIST_ENTRIES = 500
private val playlistHosts = setOf(
    "youtube.com", "www.youtube.com", "m.youtube.com", "music.youtube.com", "youtu.be",
)
private val playlistId = Regex("[A-Za-z0-9_-]{2,128}")

fun normalizeYoutubePlaylist(input: String): String? = runCatching {
    if (input.length > 4096) return null
    val uri = URI(input.trim())
    val scheme = uri.scheme?.lowercase(Locale.ROOT)
    val host = uri.host?.lowercase(Locale.ROOT)
    // Port -1 means no explicit port, so only default or matching standard ports pass.
    if (host !in playlistHosts || uri.rawUserInfo != null ||
        !(scheme == "https" && uri.port in listOf(-1, 443) ||
            scheme == "http" && uri.port in listOf(-1, 80))
    ) return null
    // Anything other than a plain playlist/watch path on youtube.com must still be a valid video link
    val playlistPath = host != "youtu.be" && uri.rawPath in listOf("/playlist", "/playlist/", "/watch")
    if (!playlistPath && YoutubeLink.normalize(input) == null) return null
    // The list parameter must appear exactly once. With "list=a&list=b", singleOrNull gives null
    // and the link is rejected. Percent-encoded ids fail the regex.
    val id = uri.rawQuery.orEmpty().split('&')
        .filter { it.substringBefore('=') == "list" }
        .singleOrNull()
        ?.substringAfter('=', "")
        ?.takeIf(playlistId::matches)
        ?: return null
    "https://www.youtube.com/playlist?list=$id"
}.getOrNull()

suspend fun loadYoutubePlaylist(
    context: Context, normalizedPlaylistUrl: String, processId: String,
): YoutubePlaylist = withTimeoutOrNull(60_000) {
    withContext(Dispatchers.IO) {
        // A non-canonical or foreign link is rejected here with IllegalArgumentException.
        val url = normalizeYoutubePlaylist(normalizedPlaylistUrl)
            ?: throw IllegalArgumentException("Неверная ссылка на плейлист YouTube")
        val settings = SealDownloadSettings.read(context)
        // The network policy is checked before any request is built.
        if (!settings.allowsCurrentNetwork(context)) throw YoutubeMeteredNetworkException()
        val cookies = YoutubeSession.useCookies(context)
        val request = YoutubeDLRequest(url).apply {
            addOption("--flat-playlist")
            addOption("--yes-playlist")
            addOption("--dump-single-json")
            addOption("--playlist-end", MAX_PLAYLIST_ENTRIES)
            addOption("--remote-components", "ejs:github")
            addOption("--socket-timeout", "12")
            addOption("--retries", "1")
        }
        request.applySealNetwork(settings)
        parseYoutubePlaylist(
            JSONObject(
                YoutubeDownloadRuntime.execute(context, request, processId, cookies, requireSession = cookies).out
            )
        )
    }
} ?: throw IllegalStateException("Не удалось получить плейлист вовремя")

fun parseYoutubePlaylist(json: JSONObject): YoutubePlaylist {
    val entries = json.optJSONArray("entries")
    val links = sequence {
        // A missing entries array gives zero iterations. Otherwise iteration stops at the cap.
        repeat(minOf(entries?.length() ?: 0, MAX_PLAYLIST_ENTRIES)) { index ->
            val entry = entries?.optJSONObject(index) ?: return@repeat
            val extractor = entry.optString("ie_key")
            // An empty ie_key is accepted. Any other extractor name is skipped.
            if (extractor.isNotEmpty() && !extractor.equals("Youtube", ignoreCase = true)) return@repeat
            if (entry.optString("title") == "[Deleted video]" ||
                entry.optString("title") == "[Private video]"
            ) return@repeat
            val id = entry.optString("id")
            // The id is preferred. The url field is only used when the id fails validation.
            if (TorrentProtocol.validId(id)) yield("https://www.youtube.com/watch?v=$id")
            else YoutubeLink.normalize(entry.optString("url"))?.let { yield(it) }
        }
    }.toSet()
    if (links.isEmpty()) throw IllegalArgumentException("В плейлисте нет доступных видео")
    // The title is trimmed and cut to 180 characters, with a fallback when it is empty.
    val title = json.optString("title").trim().take(180).ifEmpty { "Плейлист YouTube" }
    return YoutubePlaylist(title, links.toList())
}
