/*
 * Builds the JSON record stored for a finished download. The YouTube entry point checks the
 * storage id, turns it into a link and hands it to the general builder.
 */
package ru.velvolor.youtubeblack

import org.json.JSONObject

/**
 * Builds the library metadata JSON for a downloaded YouTube video identified by its storage id.
 */
fun youtubeLibraryMetadata(
    info: JSONObject,
    options: DownloadOptions,
    videoId: String,
): JSONObject {
    // Accepts 11 characters from the id alphabet, optionally prefixed with audio_, and throws
    // IllegalArgumentException for anything else.
    require(videoId.matches(Regex("(?:audio_)?[A-Za-z0-9_-]{11}")))
    val link = requireNotNull(DownloadLink.fromStorageId(videoId))
    require(link.isYoutube)
    return downloadLibraryMetadata(info, options, link)
}

fun downloadLibraryMetadata(
    info: JSONObject,
    options: DownloadOptions,
    link: DownloadLink,
): JSONObject {
    require(DownloadLink.normalize(link.url) == link)
    // Missing or negative durations and sizes become 0, and oversized sizes are clamped, so a
    // width of 20000 is stored as 15360.
    return JSONObject()
        .put("id", link.id)
        .put("source", link.source.key)
        .apply {
            if (PrnAccess.isRestrictedUrl(link.url)) put("restricted_media", true)
        }
        .put("title", normalizeDownloadInfo(info, link.source).optString("title", ""))
        .put("uploader", info.optString("uploader"))
        .put("duration", info.optLong("duration", 0L).coerceAtLeast(0L))
        .put("height", info.optInt("height", 0).coerceIn(0, 8640))
        .put("width", info.optInt("width", 0).coerceIn(0, 15360))
        .put("webpage_url", link.url)
        .put("download_choice", JSONObject(options.json()))
}
