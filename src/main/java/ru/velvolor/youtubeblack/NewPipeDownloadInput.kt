/*
 * Writes video info as a temporary JSON file in the cache directory and passes it to youtube-dl
 * through --load-info-json. create fetches the info with newPipeInfo and validates it in fromInfo;
 * request builds the request and close deletes the file, so the instance fits use.
 * removeStaleFiles clears any such files left in the cache.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import com.yausername.youtubedl_android.YoutubeDLRequest
import java.io.File
import org.json.JSONObject

class NewPipeDownloadInput private constructor(val file: File) : AutoCloseable {
    /**
     * The request carries no URLs and relies only on the info file.
     */
    fun request() = YoutubeDLRequest(emptyList()).apply {
        addOption("--load-info-json", file.absolutePath)
    }

    override fun close() {
        file.delete()
    }

    companion object {
        private const val PREFIX = "newpipe-input-"

        suspend fun create(
            context: Context,
            url: String,
            options: DownloadOptions
        ): NewPipeDownloadInput = fromInfo(context, newPipeInfo(url), options)

        /**
         * Matches the prefix and suffix given to createTempFile, so only these temp files are
         * removed; a null listing counts as empty.
         */
        fun removeStaleFiles(context: Context) {
            context.cacheDir.listFiles().orEmpty()
                .filter { it.isFile && it.name.startsWith(PREFIX) && it.name.endsWith(".json") }
                .forEach(File::delete)
        }

        internal fun fromInfo(
            context: Context,
            info: JSONObject,
            options: DownloadOptions
        ): NewPipeDownloadInput {
            // Throws IllegalArgumentException unless the provider is newpipe; an empty audioId
            // skips the format check.
            require(options.provider == "newpipe")
            val formats = info.getJSONArray("formats")
            val available = (0 until formats.length()).map { formats.getJSONObject(it) }
            // A requested audio id must match an audio-only format.
            require(
                options.audioId.isEmpty() ||
                    available.any { it.optString("format_id") == options.audioId && it.optString("vcodec") == "none" }
            ) { "Requested format is not available" }
            // A failed write deletes the partial file before rethrowing, so no temp file is left
            // behind.
            val file = File.createTempFile(PREFIX, ".json", context.cacheDir)
            try {
                file.writeText(info.toString())
                return NewPipeDownloadInput(file)
            } catch (error: Exception) {
                file.delete()
                throw error
            }
        }
    }
}
