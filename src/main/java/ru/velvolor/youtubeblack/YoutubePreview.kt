/*
 * Caches YouTube thumbnails and titles as files in the app's youtube-previews folder, keyed by
 * video id. The image and title readers only look at disk. loadImage and loadTitle first check the
 * id with TorrentProtocol.validId, which throws on a bad id. They then return a cached value if
 * there is one, or else download it through fetch, write the file and call ThumbnailCache.trim.
 * Network and parse failures give null or an empty string instead of throwing.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import android.graphics.BitmapFactory
import java.io.File
import java.net.URL
import java.net.URLEncoder
import javax.net.ssl.HttpsURLConnection
import kotlin.text.Charsets
import org.json.JSONObject

object YoutubePreview {
    private fun folder(context: Context): File =
        File(context.filesDir, "youtube-previews").also { it.mkdirs() }

    /**
     * A missing file reports length 0, so a missing image and an empty image both give null; a hit
     * is passed to ThumbnailCache.touch.
     */
    fun image(context: Context, id: String): File? =
        File(folder(context), "$id.jpg").takeIf { it.length() > 0 }?.also(ThumbnailCache::touch)

    /**
     * Any read failure, including a missing file, gives an empty string, and the text is capped at
     * 300 characters.
     */
    fun title(context: Context, id: String): String = runCatching {
        File(folder(context), "$id.txt").also(ThumbnailCache::touch).readText()
    }.getOrDefault("").take(300)

    /**
     * Redirects are not followed, so a 3xx response fails the HTTP_OK check and throws like any
     * other non-200 status.
     */
    private fun fetch(source: String, limit: Int): ByteArray {
        val connection = (URL(source).openConnection() as HttpsURLConnection).apply {
            connectTimeout = 6_000
            readTimeout = 6_000
            instanceFollowRedirects = false
        }
        try {
            check(connection.responseCode == HttpsURLConnection.HTTP_OK)
            // Read one byte past the limit so oversized bodies are rejected
            return connection.inputStream.use { stream ->
                stream.readNBytes(limit + 1).also { check(it.size <= limit) }
            }
        } finally {
            connection.disconnect()
        }
    }

    fun loadImage(context: Context, id: String): File? {
        require(TorrentProtocol.validId(id))
        image(context, id)?.let { return it }
        return runCatching {
            val bytes = fetch("https://i.ytimg.com/vi/$id/hqdefault.jpg", 2 * 1024 * 1024)
            // Decoding only the bounds checks that the bytes form an image with positive width and
            // height, without allocating a bitmap.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            check(bounds.outWidth > 0 && bounds.outHeight > 0)
            val target = File(folder(context), "$id.jpg")
            // Writing to a .part file and then renaming it keeps a half-written file from
            // appearing as the cached jpg. If the write or rename fails, the finally block deletes
            // the leftover temporary file.
            val temporary = File(folder(context), "$id.jpg.part")
            try {
                temporary.writeBytes(bytes)
                check(temporary.renameTo(target))
                ThumbnailCache.trim(context, target)
            } finally {
                temporary.delete()
            }
            target
        }.getOrNull()
    }

    fun loadTitle(context: Context, id: String): String {
        require(TorrentProtocol.validId(id))
        // A blank cached title counts as a miss and leads to a fetch.
        title(context, id).ifBlank { null }?.let { return it }
        return runCatching {
            // The watch URL is percent-encoded because it is passed as a query parameter to the
            // oEmbed endpoint.
            val watch = URLEncoder.encode("https://www.youtube.com/watch?v=$id", "UTF-8")
            val source = "https://www.youtube.com/oembed?url=$watch&format=json"
            val value = JSONObject(String(fetch(source, 128 * 1024), Charsets.UTF_8)).getString("title").take(300)
            // A blank title is returned but not saved, so it is fetched again on the next call.
            if (value.isNotBlank()) {
                File(folder(context), "$id.txt").writeText(value)
                ThumbnailCache.trim(context)
            }
            value
        }.getOrDefault("")
    }
}
