/*
 * Turns NewPipe stream data for a YouTube video into a JSON info object whose formats array lists
 * directly downloadable files. The suspend entry point normalizes the link and bounds
 * NativeNewPipeSource.info with a timeout. The StreamInfo overload converts audio and video
 * streams through per-kind builders, both gated by newPipeBaseFormat, which admits only
 * progressive HTTPS files with an allowed extension. Format ids are assembled from newPipeStreamId
 * and newPipeToken, so they keep to URL-safe characters.
 */
package ru.velvolor.youtubeblack

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.URI
import java.util.Base64
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.stream.AudioStream
import org.schabi.newpipe.extractor.stream.AudioTrackType
import org.schabi.newpipe.extractor.stream.DeliveryMethod
import org.schabi.newpipe.extractor.stream.Stream
import org.schabi.newpipe.extractor.stream.StreamInfo
import org.schabi.newpipe.extractor.stream.StreamType
import org.schabi.newpipe.extractor.stream.VideoStream

internal const val NEWPIPE_USER_AGENT =
    "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:153.0) Gecko/20100101 Firefox/153.0"

/**
 * Throws IllegalArgumentException when YoutubeLink.normalize yields null, and
 * SocketTimeoutException when extraction exceeds 90 000 ms, because withTimeoutOrNull then returns
 * null.
 */
internal suspend fun newPipeInfo(url: String): JSONObject {
    val normalized = YoutubeLink.normalize(url) ?: throw IllegalArgumentException("Invalid YouTube URL")
    return withTimeoutOrNull(90_000) { NativeNewPipeSource.info(normalized) }
        ?: throw SocketTimeoutException("NewPipe extraction timed out")
}

internal fun newPipeInfo(info: StreamInfo): JSONObject {
    require(info.serviceId == ServiceList.YouTube.serviceId) { "Not a YouTube stream" }
    // Any stream type other than VIDEO_STREAM and AUDIO_STREAM is rejected, which is why is_live
    // is always written as false.
    if (info.streamType != StreamType.VIDEO_STREAM && info.streamType != StreamType.AUDIO_STREAM) {
        throw IOException("NewPipe direct-file extraction does not support this stream type")
    }
    require(info.id.matches(Regex("[A-Za-z0-9_-]{11}"))) { "Invalid YouTube video ID" }
    val audio = info.audioStreams.mapNotNull { stream ->
        newPipeAudioFormat(stream)
    }
    val videoAndAudio = info.videoStreams.mapNotNull { stream -> newPipeVideoFormat(stream) }
    val videoOnly = info.videoOnlyStreams.mapNotNull { stream -> newPipeVideoFormat(stream) }
    // distinctBy keeps the first object per format_id. The ascending sort puts audio first, since
    // it has no height and sorts as 0, and puts the tallest video last. At equal height, an
    // original track (preference 10) sorts after a main one (0).
    val formats = (audio + videoAndAudio + videoOnly)
        .distinctBy { it.getString("format_id") }
        .sortedWith(compareBy<JSONObject>({ it.optInt("height", 0) })
            .thenBy { it.optInt("language_preference", 0) }
            .thenBy { it.optDouble("abr", 0.0) }
            .thenBy { it.optInt("fps", 0) }
            .thenBy { it.optDouble("tbr", 0.0) })
    // The first extractor error, or null if there is none, becomes the exception's cause.
    if (formats.isEmpty()) throw IOException("No video formats found", info.errors.firstOrNull())
    return JSONObject()
        .put("id", info.id)
        .put("title", info.name)
        .put("uploader", info.uploaderName)
        .put("duration", info.duration.coerceAtLeast(0))
        .put("webpage_url", "https://www.youtube.com/watch?v=${info.id}")
        .put("extractor", "newpipe")
        .put("extractor_key", "NewPipe")
        .put("provider", "newpipe")
        .put("is_live", false)
        .put("formats", JSONArray(formats))
}

internal fun newPipeAudioFormat(stream: AudioStream): JSONObject? {
    val base = newPipeBaseFormat(stream, setOf("m4a", "webm")) ?: return null
    // Java reports an undetermined locale as "und", and that tag is stored as an empty language.
    val language = stream.audioLocale?.toLanguageTag()?.takeIf { it != "und" }.orEmpty()
    val trackId = stream.audioTrackId.orEmpty()
    val trackType = when (stream.audioTrackType) {
        AudioTrackType.ORIGINAL -> "original"
        AudioTrackType.DESCRIPTIVE -> "descriptive"
        AudioTrackType.DUBBED -> "dubbed"
        AudioTrackType.SECONDARY -> "secondary"
        else -> "main"
    }
    // Comparing with true treats a missing itagItem as not DRC.
    val drc = stream.itagItem?.isDrc == true
    // With no track id and language "en", the identity is "locale:en". For stream id "140", the id
    // becomes "np-a140-tbG9jYWxlOmVu-main-normal".
    val identity = trackId.ifEmpty { "locale:$language" }
    val formatId = "np-a${newPipeStreamId(stream.id)}-t${newPipeToken(identity)}-$trackType-${if (drc) "drc" else "normal"}"
    val preference = when (stream.audioTrackType) {
        AudioTrackType.ORIGINAL -> 10
        AudioTrackType.DESCRIPTIVE -> -20
        AudioTrackType.DUBBED, AudioTrackType.SECONDARY -> -10
        else -> 0
    }
    // Keeps the part of the codec before any comma. If that is blank, it falls back to the
    // container's usual codec.
    val acodec = stream.codec?.substringBefore(',')?.trim().orEmpty().ifBlank {
        if (base.getString("ext") == "m4a") "mp4a.40.2" else "opus"
    }
    // A positive averageBitrate is used unchanged. Otherwise bitrate is divided by 1000, so 128000
    // gives 128.0 and a negative value gives 0.0.
    val bitrate = when {
        stream.averageBitrate > 0 -> stream.averageBitrate.toDouble()
        else -> stream.bitrate.coerceAtLeast(0) / 1000.0
    }
    return base
        .put("format_id", formatId)
        .put("vcodec", "none")
        .put("acodec", acodec)
        .put("abr", bitrate)
        .put("language", language)
        .put("language_preference", preference)
        .put("format_note", listOfNotNull(stream.audioTrackName?.takeIf { it.isNotBlank() }, trackType, if (drc) "DRC" else null).joinToString(" "))
        .put("_newpipe_audio_track_id", trackId)
}

internal fun newPipeVideoFormat(stream: VideoStream): JSONObject? {
    val base = newPipeBaseFormat(stream, setOf("mp4", "webm")) ?: return null
    // Falls back to the leading digits of the resolution, so "720p60" gives 720. With neither
    // source, the stream is skipped.
    val height = stream.height.takeIf { it > 0 } ?: Regex("^(\\d+)p").find(stream.resolution)
        ?.groupValues?.get(1)?.toIntOrNull() ?: return null
    // The prefix keeps muxed and video-only streams with the same id from colliding in distinctBy.
    val prefix = if (stream.isVideoOnly) "v" else "b"
    val vcodec = stream.codec?.substringBefore(',')?.trim().orEmpty().ifBlank {
        if (base.getString("ext") == "mp4") "avc1" else "vp9"
    }
    // For "avc1.64001F, mp4a.40.2" this yields vcodec avc1.64001F and acodec mp4a.40.2. A codec
    // string without a comma gives an empty acodec, which falls back to the container default.
    val acodec = if (stream.isVideoOnly) "none" else stream.codec?.substringAfter(',', "")
        ?.trim().orEmpty().ifBlank { if (base.getString("ext") == "mp4") "mp4a.40.2" else "opus" }
    return base
        .put("format_id", "np-$prefix${newPipeStreamId(stream.id)}-${height}p${stream.fps.coerceAtLeast(0)}")
        .put("vcodec", vcodec)
        .put("acodec", acodec)
        .put("height", height)
        .put("width", stream.width.coerceAtLeast(0))
        .put("fps", stream.fps.coerceAtLeast(0))
        .put("tbr", stream.bitrate.coerceAtLeast(0) / 1000.0)
}

private fun newPipeBaseFormat(stream: Stream, extensions: Set<String>): JSONObject? {
    // Returns null for non-URL content, non-progressive delivery, a disallowed extension, an
    // unparsable URI, a non-https scheme, a missing host, or embedded user info.
    if (!stream.isUrl || stream.deliveryMethod != DeliveryMethod.PROGRESSIVE_HTTP) return null
    val extension = stream.format?.suffix?.lowercase()?.takeIf { it in extensions } ?: return null
    val url = runCatching { URI(stream.content) }.getOrNull() ?: return null
    if (!url.scheme.equals("https", ignoreCase = true) || url.host == null ||
        url.userInfo != null) return null
    return JSONObject()
        .put("url", stream.content)
        .put("ext", extension)
        .put("protocol", "https")
        .put("http_headers", JSONObject()
            .put("User-Agent", NEWPIPE_USER_AGENT)
            .put("Accept", "*/*"))
        .apply {
            // filesize is written only when the itag reports a positive length.
            val length = stream.itagItem?.contentLength
            if (length != null && length > 0) put("filesize", length)
        }
}

/**
 * Empty input encodes to an empty string, so it becomes "empty" to keep the format id segment
 * non-empty.
 */
private fun newPipeToken(value: String): String = Base64 .getUrlEncoder() .withoutPadding()
    .encodeToString(value.toByteArray(Charsets.UTF_8))
    .ifEmpty { "empty" }

/**
 * Ids containing other characters are encoded and prefixed with "b", so "a b" becomes "bYSBi".
 */
private fun newPipeStreamId(value: String): String =
    if (value.matches(Regex("[A-Za-z0-9_.-]+"))) value else "b${newPipeToken(value)}"
