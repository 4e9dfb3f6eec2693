/*
 * Holds the displayed state of one download and derives its ids from that state.
 */
package ru.velvolor.youtubeblack

data class DownloadState(
    val busy: Boolean = false,
    val progress: Float = 0f,
    val message: String = "",
    val error: Boolean = false,
    val transferKey: String = "",
    val uploading: Boolean = false,
    val videoId: String = "",
    val title: String = "",
    val previewPath: String = "",
    val formatChoice: String = "",
    val audioOnly: Boolean = false,
    val queued: Boolean = false,
    val waitingNetwork: Boolean = false,
    val youtubeLoginRequired: Boolean = false,
    val sourceUrl: String = ""
) {
    /**
     * Audio-only adds an audio_ prefix, so videoId abc gives audio_abc and keeps audio and video
     * ids apart.
     */
    val downloadId: String get() = if (audioOnly) "audio_$videoId" else videoId
    /**
     * A blank sourceUrl rebuilds the link from videoId; otherwise the normalized URL is returned
     * only when its storageId equals videoId, and null is returned when it does not.
     */
    internal val sourceLink: DownloadLink? get() {
        if (sourceUrl.isBlank()) return DownloadLink.fromStorageId(videoId)
        return DownloadLink.normalize(sourceUrl)?.takeIf { it.storageId == videoId }
    }
}
