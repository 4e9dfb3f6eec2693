// Stand-in for NewPipeExtractor (org.schabi.newpipe.extractor, not served): only the members the app
// calls, written from its callers. StreamInfo.getInfo fetches the watch page through
// NewPipe.getDownloader() and reads the player response it embeds (ytInitialPlayerResponse):
// videoDetails, streamingData.formats (video with sound) and streamingData.adaptiveFormats (video
// only or audio only). Formats without a plain url (ciphered) are left out.
package org.schabi.newpipe.extractor.stream

import java.util.Locale
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener
import org.schabi.newpipe.extractor.MediaFormat
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.StreamingService
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.exceptions.AgeRestrictedContentException
import org.schabi.newpipe.extractor.exceptions.ContentNotAvailableException
import org.schabi.newpipe.extractor.exceptions.ExtractionException
import org.schabi.newpipe.extractor.exceptions.ParsingException
import org.schabi.newpipe.extractor.exceptions.PrivateContentException
import org.schabi.newpipe.extractor.exceptions.SignInConfirmNotBotException

class StreamInfo private constructor(
    val serviceId: Int,
    val id: String,
    val url: String,
    val name: String,
    val streamType: StreamType,
    val uploaderName: String,
    /** Seconds. */
    val duration: Long,
) {
    var audioStreams: List<AudioStream> = emptyList()
        private set
    var videoStreams: List<VideoStream> = emptyList()
        private set
    var videoOnlyStreams: List<VideoStream> = emptyList()
        private set
    /** Formats that could not be read; the rest of the info stands. */
    val errors: MutableList<Throwable> = mutableListOf()

    companion object {
        private val VIDEO_ID = Regex("(?:[?&]v=|youtu\\.be/|/shorts/|/embed/|/live/)([A-Za-z0-9_-]{11})(?![A-Za-z0-9_-])")
        private val PLAYER_RESPONSE = Regex("ytInitialPlayerResponse\\s*=\\s*")
        private val CODECS = Regex("codecs=\"([^\"]*)\"")

        @JvmStatic
        fun getInfo(service: StreamingService, url: String): StreamInfo {
            val id = VIDEO_ID.find(url)?.groupValues?.get(1) ?: throw ParsingException("Could not get id from url: $url")
            val watchUrl = "https://www.youtube.com/watch?v=$id"
            val response = NewPipe.getDownloader().execute(Request(
                "GET", watchUrl, mapOf("Accept-Language" to listOf(NewPipe.localization.localizationCode))))
            if (response.responseCode() !in 200..299) {
                throw ExtractionException("Could not get the watch page: HTTP ${response.responseCode()}")
            }
            val page = response.responseBody()
            val start = PLAYER_RESPONSE.find(page)?.range?.last?.plus(1)
                ?: throw ParsingException("Could not find the player response")
            val player = try {
                JSONTokener(page.substring(start)).nextValue() as? JSONObject
            } catch (error: JSONException) {
                throw ParsingException("Could not parse the player response", error)
            } ?: throw ParsingException("Could not parse the player response")

            val playability = player.optJSONObject("playabilityStatus")
            if (playability?.optString("status") != "OK") {
                val reason = playability?.optString("reason").orEmpty().ifEmpty { "Video unavailable" }
                val lower = reason.lowercase()
                // Only these four kinds are told apart, by words in the reason. NewPipeExtractor
                // also raises paid, geo-restricted and YouTube Music Premium errors, and here
                // those all come out as a plain ContentNotAvailableException.
                throw when {
                    "not a bot" in lower -> SignInConfirmNotBotException(reason)
                    "private" in lower -> PrivateContentException(reason)
                    "confirm your age" in lower -> AgeRestrictedContentException(reason)
                    else -> ContentNotAvailableException(reason)
                }
            }
            val details = player.optJSONObject("videoDetails") ?: throw ParsingException("Could not get video details")
            if (details.optString("videoId") != id) throw ParsingException("The player response is for another video")
            val type = when {
                details.optBoolean("isLive") -> StreamType.LIVE_STREAM
                details.optBoolean("isLiveContent") -> StreamType.POST_LIVE_STREAM
                else -> StreamType.VIDEO_STREAM
            }
            val info = StreamInfo(service.serviceId, id, watchUrl, details.optString("title"), type,
                details.optString("author"), details.optString("lengthSeconds").toLongOrNull() ?: -1)

            val streaming = player.optJSONObject("streamingData")
            val audio = mutableListOf<AudioStream>()
            val video = mutableListOf<VideoStream>()
            val videoOnly = mutableListOf<VideoStream>()
            for ((key, adaptive) in listOf("formats" to false, "adaptiveFormats" to true)) {
                val formats = streaming?.optJSONArray(key) ?: continue
                for (index in 0 until formats.length()) {
                    val format = formats.optJSONObject(index) ?: continue
                    try {
                        // The url is used exactly as served. NewPipeExtractor deciphers
                        // signature-ciphered formats and rewrites the throttling "n" parameter,
                        // but this stub does neither, so those formats are skipped and the URLs it
                        // keeps are not rewritten.
                        val content = format.optString("url").takeIf { it.isNotEmpty() } ?: continue
                        val mime = format.optString("mimeType")
                        val kind = mime.substringBefore(';').trim()
                        val codec = CODECS.find(mime)?.groupValues?.get(1)
                        val itag = ItagItem(format.getInt("itag"),
                            format.optString("contentLength").toLongOrNull() ?: -1, format.optBoolean("isDrc"))
                        val delivery = if (format.optString("type") == "FORMAT_STREAM_TYPE_OTF") {
                            DeliveryMethod.DASH
                        } else {
                            DeliveryMethod.PROGRESSIVE_HTTP
                        }
                        val mediaFormat = MediaFormat.fromMimeType(kind)
                        if (kind.startsWith("audio/")) {
                            val track = format.optJSONObject("audioTrack")
                            val trackId = track?.optString("id")?.takeIf { it.isNotEmpty() }
                            val trackName = track?.optString("displayName")?.takeIf { it.isNotEmpty() }
                            val trackType = when {
                                track == null -> null
                                trackName?.contains("descriptive", ignoreCase = true) == true -> AudioTrackType.DESCRIPTIVE
                                track.optBoolean("audioIsDefault") -> AudioTrackType.ORIGINAL
                                else -> AudioTrackType.DUBBED
                            }
                            val average = format.optInt("averageBitrate", 0)
                            audio += AudioStream(itag.id.toString(), content, mediaFormat, delivery, codec, itag,
                                if (average > 0) average / 1000 else -1, format.optInt("bitrate"), trackId, trackName,
                                trackId?.substringBefore('.')?.let { Locale.forLanguageTag(it) }, trackType)
                        } else if (kind.startsWith("video/")) {
                            val stream = VideoStream(itag.id.toString(), content, mediaFormat, delivery, codec, itag,
                                adaptive, format.optString("qualityLabel"), format.optInt("width"),
                                format.optInt("height"), format.optInt("fps", -1), format.optInt("bitrate"))
                            if (adaptive) videoOnly += stream else video += stream
                        }
                    } catch (error: JSONException) {
                        info.errors += ParsingException("Could not read format $index of $key", error)
                    }
                }
            }
            info.audioStreams = audio
            info.videoStreams = video
            info.videoOnlyStreams = videoOnly
            return info
        }
    }
}
