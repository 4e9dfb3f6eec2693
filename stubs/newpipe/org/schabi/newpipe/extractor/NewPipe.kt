// Stand-in for NewPipeExtractor (org.schabi.newpipe.extractor, not served): only the members the app
// calls, written from its callers. NewPipe holds the downloader and locale set by init.
package org.schabi.newpipe.extractor

import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.localization.ContentCountry
import org.schabi.newpipe.extractor.localization.Localization

object NewPipe {
    private var downloader: Downloader? = null
    var localization: Localization = Localization("en", "US")
        private set
    var contentCountry: ContentCountry = ContentCountry("US")
        private set

    @JvmStatic
    fun init(downloader: Downloader, localization: Localization, contentCountry: ContentCountry) {
        this.downloader = downloader
        this.localization = localization
        this.contentCountry = contentCountry
    }

    @JvmStatic
    fun getDownloader(): Downloader = downloader ?: throw IllegalStateException("NewPipe is not initialized")
}

/** A streaming service; only YouTube (id 0) is served. */
class StreamingService(val serviceId: Int, val name: String)

object ServiceList {
    @JvmField
    val YouTube = StreamingService(0, "YouTube")
}

/** The container of a stream, by its file suffix. */
enum class MediaFormat(val mimeType: String, val suffix: String) {
    MPEG_4("video/mp4", "mp4"),
    WEBM("video/webm", "webm"),
    M4A("audio/mp4", "m4a"),
    WEBMA("audio/webm", "webm");

    companion object {
        fun fromMimeType(mimeType: String): MediaFormat? = entries.firstOrNull { it.mimeType == mimeType }
    }
}
