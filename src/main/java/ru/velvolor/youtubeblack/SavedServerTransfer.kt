package ru.velvolor.youtubeblack

/**
 * With a remote video, localId plays no part in the key.
 */
data class SavedServerTransfer(
    val owner: String,
    val localId: String,
    val remote: ServerVideo?,
    val state: DownloadState
) {
    // Ключ не зависит от состояния загрузки.
    val key: String
        get() = remote?.let { "cloud_${owner}_${it.id}" } ?: "local_$localId"
}
