/*
 * A no-argument callback that hands one server item to CloudLibrary.startOffline.
 */
package ru.velvolor.youtubeblack

internal class StartOfflineDownload(
    private val server: ServerVideo,
) : () -> Unit {
    override fun invoke() {
        CloudLibrary.startOffline(server)
    }
}
