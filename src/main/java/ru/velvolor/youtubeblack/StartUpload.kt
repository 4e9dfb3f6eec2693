/*
 * Click handler that starts a cloud upload of the given video.
 */
package ru.velvolor.youtubeblack

private class StartUpload(
    private val video: LocalVideo,
) : () -> Unit {
    override fun invoke() {
        CloudLibrary.startUpload(video)
    }
}
