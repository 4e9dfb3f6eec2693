/*
 * Loads the thumbnail image stored beside a video, giving null on any failure.
 */
package ru.velvolor.youtubeblack

import android.graphics.Bitmap
import java.io.File

internal suspend fun decodeSeedThumbnail(file: LocalVideo): Bitmap? = runCatching {
    MediaPreview.decode(
        File(file.file.parentFile, "thumbnail.jpg").absolutePath
    )
}.getOrNull()
