// Stand-in for NewPipeExtractor (org.schabi.newpipe.extractor, not served): only the members the app
// calls, written from its callers. A stream is one file of a video: its URL, container, codecs and sizes.
package org.schabi.newpipe.extractor.stream

import java.util.Locale
import org.schabi.newpipe.extractor.MediaFormat

enum class StreamType { VIDEO_STREAM, AUDIO_STREAM, LIVE_STREAM, AUDIO_LIVE_STREAM, POST_LIVE_STREAM, POST_LIVE_AUDIO_STREAM }

enum class DeliveryMethod { PROGRESSIVE_HTTP, DASH, HLS }

enum class AudioTrackType { ORIGINAL, DUBBED, DESCRIPTIVE, SECONDARY }

/** The player response's entry for one itag. */
class ItagItem(val id: Int, val contentLength: Long, val isDrc: Boolean)

abstract class Stream(
    val id: String,
    val content: String,
    val isUrl: Boolean,
    val format: MediaFormat?,
    val deliveryMethod: DeliveryMethod,
    val codec: String?,
    val itagItem: ItagItem?,
)

class AudioStream(
    id: String,
    content: String,
    format: MediaFormat?,
    deliveryMethod: DeliveryMethod,
    codec: String?,
    itagItem: ItagItem?,
    /** Kilobits per second, or -1 when unknown. */
    val averageBitrate: Int,
    /** Bits per second. */
    val bitrate: Int,
    val audioTrackId: String?,
    val audioTrackName: String?,
    val audioLocale: Locale?,
    val audioTrackType: AudioTrackType?,
) : Stream(id, content, true, format, deliveryMethod, codec, itagItem)

class VideoStream(
    id: String,
    content: String,
    format: MediaFormat?,
    deliveryMethod: DeliveryMethod,
    codec: String?,
    itagItem: ItagItem?,
    val isVideoOnly: Boolean,
    /** The quality label, e.g. "720p60". */
    val resolution: String,
    val width: Int,
    val height: Int,
    val fps: Int,
    /** Bits per second. */
    val bitrate: Int,
) : Stream(id, content, true, format, deliveryMethod, codec, itagItem)
