// Stand-in for the app's own backend (not in this repo), for tests and the start command: the
// YouTube stand-in. For www.youtube.com, youtube.com, m.youtube.com and i.ytimg.com it answers
// watch pages with the player response, the player API, oEmbed and thumbnails for the few ids it
// holds; their media, made by ffmpeg at start, go out over https under www.youtube.com/media/...
// Google's sign-in is a plain stand-in: [youtubeSignIn] gives an account's cookies, as a finished
// sign-in in a browser does; a LOGIN_INFO the stand-in did not give, or has ended, is cleared in
// the reply, as YouTube rotates cookies.
package ru.velvolor.youtubeblack.standin

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.File
import java.net.URI

internal val youtubeHosts = setOf("www.youtube.com", "youtube.com", "m.youtube.com", "i.ytimg.com")

private class Clip(val id: String, val title: String, val author: String, val pattern: String, val tone: Int,
    val signIn: Boolean = false)

private val clips = listOf(
    Clip("ybStandIn01", "Тестовая таблица", "Стенд YouTube", "testsrc", 440),
    Clip("ybStandIn02", "Цветные полосы", "Стенд YouTube", "smptebars", 660),
    Clip("ybStandIn03", "Только для взрослых", "Стенд YouTube", "rgbtestsrc", 550, signIn = true),
)

internal val clipIds = clips.filterNot { it.signIn }.map { it.id }

/** The id of the clip that plays only for a signed-in account. */
internal val signInClipId = clips.single { it.signIn }.id

private fun accounts(store: Store) = File(store.root, "youtube/accounts.json")

/** Opens a YouTube account session and returns the cookies that the browser keeps for it. */
internal fun youtubeSignIn(store: Store): Map<String, String> {
    val login = token()
    writeJson(accounts(store), readJson(accounts(store)).put(login, now()))
    return mapOf("LOGIN_INFO" to login, "SAPISID" to token(16))
}

/** Ends every YouTube account session, as signing out in the browser does. */
internal fun youtubeSignOut(store: Store) = writeJson(accounts(store), obj())

/** The id of the one playlist the stand-in holds: all its clips that play without sign-in. */
internal const val PLAYLIST_ID = "PLstandin"

private fun folder(store: Store, id: String) = File(store.root, "youtube/$id")

/** Makes each clip's files with ffmpeg unless they are there already. */
internal fun makeClips(store: Store) {
    for (clip in clips) {
        val dir = folder(store, clip.id)
        if (File(dir, "info.json").isFile) continue
        dir.mkdirs()
        val av = File(dir, "av.mp4")
        val made = listOf(listOf("libx264", "-profile:v", "baseline", "-pix_fmt", "yuv420p"), listOf("mpeg4")).any { codec ->
            ffmpeg("-f", "lavfi", "-i", "${clip.pattern}=size=640x360:rate=25:duration=4",
                "-f", "lavfi", "-i", "sine=frequency=${clip.tone}:duration=4",
                "-c:v", *codec.toTypedArray(), "-c:a", "aac", "-b:a", "96k", "-ac", "1", "-shortest",
                "-movflags", "+faststart", av.path)
        }
        if (!made || !ffmpeg("-i", av.path, "-an", "-c:v", "copy", "-movflags", "+faststart", File(dir, "video.mp4").path) ||
            !ffmpeg("-i", av.path, "-vn", "-c:a", "copy", "-movflags", "+faststart", File(dir, "audio.m4a").path)
        ) {
            System.err.println("stand-in: ffmpeg could not make the clip ${clip.id}; its watch page has no streams")
            dir.deleteRecursively()
            continue
        }
        thumbnail(av, File(dir, "hqdefault.jpg"), 480, 360)
        val (duration, _) = probe(av)
        writeJson(File(dir, "info.json"), obj().put("duration_ms", if (duration > 0) duration else 4000L)
            .put("codec", if (command("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                    "stream=codec_name", "-of", "csv=p=0", av.path)?.trim() == "h264") "avc1.42E01E" else "mp4v.20.8"))
    }
}

internal fun youtubeRoutes(call: Call): Reply {
    val login = call.header("Cookie").orEmpty().split(';').map { it.trim() }
        .firstOrNull { it.startsWith("LOGIN_INFO=") }?.removePrefix("LOGIN_INFO=")
    val signedIn = login != null && readJson(accounts(call.store)).has(login)
    val reply = youtubeReply(call, signedIn)
    if (login == null || signedIn) return reply
    return Reply(reply.status, reply.body, reply.type, reply.file, reply.headers +
        ("Set-Cookie" to "LOGIN_INFO=; Domain=.youtube.com; Path=/; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Secure"))
}

private fun youtubeReply(call: Call, signedIn: Boolean): Reply {
    if (call.host.substringBefore(':') == "i.ytimg.com") {
        val (id) = call.match("GET", "/vi/([A-Za-z0-9_-]{11})/hqdefault\\.jpg") ?: return notFound
        val file = File(folder(call.store, id), "hqdefault.jpg").takeIf { it.isFile } ?: return notFound
        return fileReply(file, "image/jpeg")
    }
    call.match("GET", "/watch")?.let {
        val id = call.query["v"].orEmpty()
        return page(
            "var ytInitialPlayerResponse = ${mapper.writeValueAsString(player(call.store, id, signedIn))};",
            "var ytInitialData = {\"contents\": {\"twoColumnWatchNextResults\": {}}};",
        )
    }
    // The embedded player's page, whose config yt-dlp reads before it asks as that client.
    call.match("GET", "/embed/[A-Za-z0-9_-]{11}")?.let {
        return page("ytcfg.set({\"INNERTUBE_CONTEXT\": {\"client\": {\"clientName\": \"WEB_EMBEDDED_PLAYER\", \"clientVersion\": \"1.0\"}}});")
    }
    call.match("GET", "/media/([A-Za-z0-9_-]{11})/(av\\.mp4|video\\.mp4|audio\\.m4a)")?.let { (id, name) ->
        val file = File(folder(call.store, id), name).takeIf { it.isFile } ?: return notFound
        return fileReply(file, if (file.extension == "m4a") "audio/mp4" else "video/mp4")
    }
    // The one playlist: every clip, in the page data that yt-dlp's playlist extractor reads, and
    // again from the browse API that it asks for the playlist with unavailable videos.
    call.match("GET", "/playlist")?.let {
        if (call.query["list"] != PLAYLIST_ID) return notFound
        return page("var ytInitialData = ${mapper.writeValueAsString(playlist(call.store))};")
    }
    call.match("POST", "/youtubei/v1/browse")?.let {
        return if (call.json().path("browseId").asText() == "VL$PLAYLIST_ID") json(200, playlist(call.store)) else notFound
    }
    // The player API that yt-dlp asks for each of its clients: the same player response.
    call.match("POST", "/youtubei/v1/player")?.let {
        return json(200, player(call.store, call.json().path("videoId").asText(), signedIn))
    }
    call.match("GET", "/oembed")?.let {
        val id = runCatching { URI(call.query["url"].orEmpty()) }.getOrNull()?.rawQuery.orEmpty()
            .split('&').firstOrNull { it.startsWith("v=") }?.removePrefix("v=")
        val clip = clips.firstOrNull { it.id == id && File(folder(call.store, it.id), "info.json").isFile }
            ?: return Reply(404, "Not Found".toByteArray(), "text/plain")
        return json(200, obj().put("title", clip.title).put("author_name", clip.author)
            .put("author_url", "https://www.youtube.com/@standin").put("type", "video").put("version", "1.0")
            .put("provider_name", "YouTube").put("provider_url", "https://www.youtube.com/")
            .put("thumbnail_url", "https://i.ytimg.com/vi/${clip.id}/hqdefault.jpg")
            .put("thumbnail_width", 480).put("thumbnail_height", 360))
    }
    return notFound
}

/** A YouTube page whose data sits in [scripts], as the extractors read it. */
private fun page(vararg scripts: String): Reply {
    val html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>YouTube</title></head><body>" +
        scripts.joinToString("") { "<script>$it</script>" } + "</body></html>"
    return Reply(200, html.toByteArray(), "text/html; charset=utf-8")
}

private fun playlist(store: Store): ObjectNode {
    val items = clips.filter { !it.signIn && File(folder(store, it.id), "info.json").isFile }.map { clip ->
        obj().set<ObjectNode>("playlistVideoRenderer", obj().put("videoId", clip.id).put("lengthSeconds", "4")
            .set<ObjectNode>("title", obj().set<ObjectNode>("runs", mapper.createArrayNode().add(obj().put("text", clip.title)))))
    }
    val list = obj().set<ObjectNode>("playlistVideoListRenderer", obj().set<ObjectNode>("contents", mapper.valueToTree(items)))
    val section = obj().set<ObjectNode>("itemSectionRenderer", obj().set<ObjectNode>("contents", mapper.createArrayNode().add(list)))
    val tab = obj().set<ObjectNode>("tabRenderer", obj().put("selected", true).set<ObjectNode>("content",
        obj().set<ObjectNode>("sectionListRenderer", obj().set<ObjectNode>("contents", mapper.createArrayNode().add(section)))))
    val data = obj()
    data.putObject("contents").putObject("twoColumnBrowseResultsRenderer").putArray("tabs").add(tab)
    data.putObject("metadata").putObject("playlistMetadataRenderer").put("title", "Плейлист стенда")
    return data
}

private fun player(store: Store, id: String, signedIn: Boolean): ObjectNode {
    val clip = clips.firstOrNull { it.id == id }
    val dir = folder(store, id)
    val info = File(dir, "info.json")
    if (clip == null || !info.isFile) {
        return obj().set<ObjectNode>(
            "playabilityStatus", obj().put("status", "ERROR").put("reason", "Video unavailable"))
    }
    if (clip.signIn && !signedIn) {
        return obj().set<ObjectNode>("playabilityStatus", obj().put("status", "LOGIN_REQUIRED")
            .put("reason", "Sign in to confirm your age. This video may be inappropriate for some users."))
    }
    val duration = readJson(info).path("duration_ms").asLong()
    val codec = readJson(info).path("codec").asText()
    fun format(itag: Int, name: String, mime: String): ObjectNode {
        val file = File(dir, name)
        return obj().put("itag", itag).put("url", "https://www.youtube.com/media/$id/$name")
            .put("mimeType", mime).put("bitrate", file.length() * 8_000 / maxOf(duration, 1))
            .put("contentLength", file.length().toString()).put("approxDurationMs", duration.toString())
    }
    fun ObjectNode.picture() = put("width", 640).put("height", 360).put("fps", 25)
        .put("quality", "medium").put("qualityLabel", "360p")
    fun ObjectNode.sound() = put("audioQuality", "AUDIO_QUALITY_MEDIUM").put("audioSampleRate", "44100").put("audioChannels", 1)
    val streaming = obj().put("expiresInSeconds", "21540")
    streaming.putArray("formats").add(format(18, "av.mp4", "video/mp4; codecs=\"$codec, mp4a.40.2\"").picture().sound())
    streaming.putArray("adaptiveFormats")
        .add(format(134, "video.mp4", "video/mp4; codecs=\"$codec\"").picture())
        .add(format(140, "audio.m4a", "audio/mp4; codecs=\"mp4a.40.2\"").put("quality", "tiny").sound())
    val details = obj().put("videoId", id).put("title", clip.title).put("author", clip.author)
        .put("channelId", "UCstandin0000000000000000").put("lengthSeconds", (duration / 1000).toString())
        .put("shortDescription", "").put("isLiveContent", false).put("viewCount", "0")
    details.putObject("thumbnail").putArray("thumbnails").addObject()
        .put("url", "https://i.ytimg.com/vi/$id/hqdefault.jpg").put("width", 480).put("height", 360)
    val out = obj()
    out.set<JsonNode>("playabilityStatus", obj().put("status", "OK"))
    out.set<JsonNode>("videoDetails", details)
    out.set<JsonNode>("streamingData", streaming)
    return out
}
