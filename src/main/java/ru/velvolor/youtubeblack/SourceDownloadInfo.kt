/*
 * Cleans up RedGifs download metadata and, after download, replaces its size and duration with
 * values read from the saved MP4. normalizeDownloadInfo copies the JSON and deduplicates formats
 * by URL using rank; downloadedSourceInfo calls it first. Other sources, and audio-only RedGifs
 * downloads, get the info back unchanged.
 */
package ru.velvolor.youtubeblack

import android.media.MediaMetadataRetriever
import java.io.File
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Throws(JSONException::class)
fun normalizeDownloadInfo(info: JSONObject, source: MediaSource?): JSONObject {
    if (source != MediaSource.REDGIFS) return info
    // Works on a copy, so the caller's info object is not modified.
    val normalized = JSONObject(info.toString())
    val tags = normalized.optJSONArray("tags")
    if ((tags == null || tags.length() == 0) && normalized.optString("title").equals("RedGifs", ignoreCase = true)) normalized.put("title", "Видео")
    val original = normalized.optJSONArray("formats") ?: return normalized
    val unique = linkedMapOf<String, JSONObject>()
    repeat(original.length()) { index ->
        val format = original.getJSONObject(index)
        if (format.optString("format_id") == "gif") {
            format.remove("width")
            format.remove("height")
        }
        // Formats without a URL get a per-index key, so they are never merged with each other.
        val key = format.optString("url").ifBlank { "missing-url-$index" }
        val existing = unique[key]
        // Per URL the higher rank wins and a tie keeps the first, while the map keeps each URL at
        // its first position; e.g. sd then hd for one URL keeps hd.
        if (existing == null || rank(format) > rank(existing)) unique[key] = format
    }
    normalized.put("formats", JSONArray(unique.values.toList()))
    return normalized
}

private fun rank(format: JSONObject): Int = when (format.optString("format_id")) {
    "hd" -> 3
    "sd" -> 2
    "gif" -> 1
    else -> 0
}

fun downloadedSourceInfo(info: JSONObject, link: DownloadLink, media: File, audioOnly: Boolean = false): JSONObject {
    val normalized = normalizeDownloadInfo(info, link.source)
    if (link.source != MediaSource.REDGIFS || audioOnly) return normalized
    // A non-MP4 file fails with an IllegalStateException.
    if (!media.extension.equals("mp4", ignoreCase = true)) error("Не получен видеофайл MP4")
    MediaMetadataRetriever().run {
        try {
            setDataSource(media.absolutePath)
            val width = extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: 0
            val height = extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 0
            // Missing or unparsable dimensions read as 0 and fail this check.
            check(width > 0 && height > 0) { "Не удалось проверить видеофайл" }
            normalized.put("width", width).put("height", height)
            extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()?.let {
                // Duration metadata is in milliseconds; e.g. 12500 becomes 12 seconds after
                // integer division.
                normalized.put("duration", it.coerceAtLeast(0L) / 1000L)
            }
        } finally {
            release()
        }
    }
    return normalized
}
