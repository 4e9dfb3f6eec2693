/*
 * Persists archive text on the calling thread; null content clears the stored archive instead of
 * writing it.
 */
package ru.velvolor.youtubeblack

import android.content.Context

internal fun saveArchive(
    content: String?,
    context: Context,
) {
    if (content == null) {
        SealDownloadFiles.clearArchive(context)
    } else {
        SealDownloadFiles.writeArchive(context, content)
    }
}
