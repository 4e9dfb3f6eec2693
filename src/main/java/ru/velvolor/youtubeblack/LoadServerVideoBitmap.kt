/*
 * Decodes a server video's thumbnail, preferring the cloud library copy and falling back to a
 * YouTube preview only when the video has a YouTube id.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import android.graphics.Bitmap

suspend fun loadServerVideoBitmap(video: ServerVideo, context: Context): Bitmap? {
    CloudLibrary.thumbnail(video)?.let { MediaPreview.decode(it.absolutePath) }?.let { return it }
    val youtubeId = video.youtubeId ?: return null
    val file = YoutubePreview.loadImage(context, youtubeId) ?: YoutubePreview.image(context, youtubeId)
    return file?.let { MediaPreview.decode(it.absolutePath) }
}
