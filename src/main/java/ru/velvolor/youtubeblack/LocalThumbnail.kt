/*
 * Loads a poster bitmap for a local video, but only while the cloud credentials stay the same and
 * restricted content stays allowed. Credentials are read before and after each slow step, and any
 * change, a failed visibility check for the owner, or lost access gives null. A bitmap that is not
 * returned is recycled. Cancellation is rethrown, and other exceptions give null.
 */
package ru.velvolor.youtubeblack

import android.graphics.Bitmap
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun CoroutineScope.localThumbnail(video: LocalVideo): Bitmap? {
    try {
        val credentials = CloudLibrary.credentials()
        val prnRequired = PrnAccess.isRestricted(video)
        if (prnRequired) PrnAccess.requireAccess()
        if (CloudLibrary.credentials() != credentials ||
            !localCommentVisibleInContext(video, credentials?.owner)
        ) {
            return null
        }
        val bitmap = if (video.isAudio) {
            // Audio files use a thumbnail.jpg stored next to the file instead of a decoded frame.
            MediaPreview.cachedPoster(File(video.file.parentFile, "thumbnail.jpg"))
        } else {
            MediaPreview.localPoster(video.file, video.duration)
        }
        try {
            // On cancellation, a bitmap that was already decoded is recycled before the exception
            // is rethrown.
            ensureActive()
        } catch (exception: CancellationException) {
            bitmap?.recycle()
            throw exception
        }
        if (CloudLibrary.credentials() != credentials ||
            prnRequired && !PrnAccess.canUseNow()
        ) {
            bitmap?.recycle()
            return null
        }
        return bitmap
    } catch (exception: CancellationException) {
        throw exception
    } catch (_: Exception) {
        return null
    }
}
