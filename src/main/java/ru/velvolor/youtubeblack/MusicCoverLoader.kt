package ru.velvolor.youtubeblack

import android.graphics.Bitmap
import android.graphics.BitmapFactory

// Decodes a file:// cover, downsampled by powers of two to about 768 px per side.
internal suspend fun loadCover(state: MusicState): Bitmap? {
    // Covers with a scheme other than file yield null.
    val path = state.cover?.takeIf { it.scheme == "file" }?.path ?: return null
    return runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        var sample = 1
        // Example: 3000x2000 stops at sample 4, since 3000/4 = 750 is within 768.
        while (bounds.outWidth / sample > 768 || bounds.outHeight / sample > 768) sample *= 2
        BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
    }.getOrNull()
}
