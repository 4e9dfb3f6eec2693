/*
 * A remembered YouTube download, identified through options.storageId applied to the text after
 * "v=".
 */
package ru.velvolor.youtubeblack

data class YoutubeLoginTarget(
    val url: String,
    val options: DownloadOptions,
    val fromQueue: Boolean = false
) {
    val downloadId: String
        get() = options.storageId(url.substringAfter("v="))
}
