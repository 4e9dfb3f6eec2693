/*
 * Downloads a server video's thumbnail into the owner's previews directory and reuses the cached
 * file on later calls. thumbnailFile checks the cache first, then takes one of CloudLibrary's two
 * preview permits, downloads into a temporary part file, validates it and renames it into place.
 * allowed gates every step on an unchanged login and, for restricted videos, on PrnAccess, and it
 * is checked again after the download.
 */
package ru.velvolor.youtubeblack

import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withPermit

internal suspend fun CloudLibrary.thumbnailFile(video: ServerVideo): File? {
    val session = credentials() ?: return null
    if (session.owner != video.owner || session.origin != video.origin) return null
    val prn = PrnAccess.isRestricted(video)
    if (!session.allowed(prn)) return null
    val directory = CloudLibrary.directory(session.owner).resolve("previews")
    directory.mkdirs()
    // The revision is part of the name, so a changed video gets a new file instead of the stale
    // image.
    val output = directory.resolve("${video.id}_${video.revision}.jpg")
    if (MediaPreview.isCachedPosterValid(output)) {
        ThumbnailCache.touch(output)
        return output
    }
    // The cache is checked again under the permit because another coroutine may have written the
    // same file while this one waited.
    previews.withPermit {
        if (!session.allowed(prn)) return null
        if (MediaPreview.isCachedPosterValid(output)) {
            ThumbnailCache.touch(output)
            return output
        }
        // A unique part file per call keeps concurrent downloads apart; the final delete does
        // nothing once the file has been renamed.
        val partial = File.createTempFile("${output.name}.", ".part", directory)
        try {
            val connection = ServerHttp.open(
                "/api/mobile/videos/${video.id}/thumbnail",
                session.token,
                session.origin
            )
            try {
                ServerHttp.check(connection, 200)
                connection.inputStream.use { input ->
                    partial.outputStream().use { stream ->
                        val buffer = ByteArray(16384)
                        var downloaded = 0
                        while (true) {
                            currentCoroutineContext().ensureActive()
                            val count = input.read(buffer)
                            if (count < 0) break
                            downloaded += count
                            // Thumbnails larger than 2 MiB are rejected.
                            check(
                                downloaded <= 2_097_152
                            )
                            stream.write(buffer, 0, count)
                        }
                    }
                }
                // The download may take long enough for the login or access to change, so both are
                // checked again; an invalid image also gives null.
                if (
                    !MediaPreview.isCachedPosterValid(partial) ||
                    !session.allowed(prn)
                ) {
                    return null
                }
                check(partial.renameTo(output))
                ThumbnailCache.trim(context, output)
                return output
            } finally {
                connection.disconnect()
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Network, HTTP status and size failures all give null rather than an exception.
            return null
        } finally {
            partial.delete()
        }
    }
}

/**
 * Throws if the coroutine is cancelled. For a restricted video, any exception from requireAccess
 * means denied, and matches is checked again afterwards.
 */
private suspend fun CloudCredentials.allowed(prn: Boolean): Boolean {
    currentCoroutineContext().ensureActive()
    if (!CloudLibrary.matches(this)) return false
    return when {
        !prn -> CloudLibrary.matches(this)
        else -> {
            try {
                PrnAccess.requireAccess()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                return false
            }
            CloudLibrary.matches(this)
        }
    }
}
