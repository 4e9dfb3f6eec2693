/*
 * Decodes a pending download's preview file; a blank previewPath yields null without decoding.
 */
package ru.velvolor.youtubeblack

import android.graphics.Bitmap
import android.graphics.BitmapFactory

suspend fun loadPendingVideoBitmap(download: DownloadState): Bitmap? {
    val preview = download.previewPath.ifBlank { null }

    return preview?.let { BitmapFactory.decodeFile(it) }
}
