/*
 * Produces a poster bitmap for a local video file. A JPEG cached beside the source is used when it
 * decodes and is not near-black. Otherwise frames are pulled at up to three time offsets with
 * MediaMetadataRetriever, and the first one that passes the near-black check is returned and
 * written back to the cache atomically. accept screens every decoded bitmap and recycles the ones
 * it rejects, so callers never get a recycled image. Most failures, including OutOfMemoryError,
 * end as null instead of propagating.
 */
package ru.velvolor.youtubeblack

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

object MediaPreview {
    /**
     * BitmapFactory gives null for a missing or undecodable file, and accept gives null for a
     * near-black image. OutOfMemoryError needs its own catch because it is an Error, not an
     * Exception.
     */
    fun decode(path: String): Bitmap? =
        try {
            accept(BitmapFactory.decodeFile(path))
        } catch (_: Exception) {
            null
        } catch (_: OutOfMemoryError) {
            null
        }

    fun cachedPoster(file: File): Bitmap? {
        if (!file.isFile) return null
        val bitmap = decode(file.absolutePath)
        // A cache file that exists but yields no bitmap (corrupt or near-black) is deleted, so the
        // next localPoster call regenerates it instead of failing on it again.
        if (bitmap == null && file.isFile) file.delete()
        return bitmap
    }

    /**
     * The bitmap is decoded only to prove the cache is usable and is recycled at once. As a side
     * effect, an invalid cache file is deleted.
     */
    fun isCachedPosterValid(file: File): Boolean =
        cachedPoster(file)?.also(Bitmap::recycle) != null

    @Throws(IOException::class)
    fun localPoster(
        source: File,
        durationSeconds: Long = 0,
        cache: File = File(source.parentFile, "thumbnail.jpg")
    ): Bitmap? {
        // Refuses when the cache path resolves to the source itself, since writing the poster
        // would overwrite the video. A failure to resolve either path also gives null.
        if (try {
                cache.canonicalFile == source.canonicalFile
            } catch (_: Exception) {
                return null
            }
        ) {
            return null
        }
        // A cache hit returns before any retriever is created.
        cachedPoster(cache)?.let { return it }

        val metadata = MediaMetadataRetriever()
        try {
            metadata.setDataSource(source.absolutePath)

            // The container duration in milliseconds is preferred. The bounds keep the later ×1000
            // (and, for seconds, ×1_000_000) from overflowing. For example, no metadata and
            // durationSeconds 90 give 90_000 ms.
            val durationMilliseconds =
                metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    ?.toLongOrNull()
                    ?.takeIf { it in 1..Long.MAX_VALUE / 1000 }
                    ?: durationSeconds.takeIf { it in 1..Long.MAX_VALUE / 1_000_000 }?.times(1_000)
                    ?: 0L

            val durationMicroseconds = durationMilliseconds * 1_000
            // For 90_000_000 µs the offsets are min(30_000_000, 10_000_000) = 10 s, 54 s and 0.
            // For 2_000_000 µs they are 666_666, 1_200_000 and 0. With no duration they are 1 s, 3
            // s and 0.
            val offsets =
                if (durationMicroseconds > 0) {
                    listOf(
                        minOf(durationMicroseconds / 3, 10_000_000),
                        durationMicroseconds / 5 * 3,
                        0L
                    )
                } else {
                    listOf(1_000_000L, 3_000_000L, 0L)
                }

            offsets.distinct().forEach { offset ->
                val bitmap =
                    try {
                        // The frame is scaled to fit within 640x360, and OPTION_CLOSEST asks for
                        // the frame nearest the offset rather than a sync frame. A rejected or
                        // failed frame moves on to the next offset.
                        accept(
                            metadata.getScaledFrameAtTime(
                                offset,
                                MediaMetadataRetriever.OPTION_CLOSEST,
                                640,
                                360
                            )
                        )
                    } catch (_: Exception) {
                        null
                    }

                if (bitmap != null) {
                    // Write errors are swallowed inside writePoster, so the bitmap is still
                    // returned even when caching fails.
                    writePoster(cache, bitmap)
                    return bitmap
                }
            }
            return null
        } catch (_: Exception) {
            return null
        } catch (_: OutOfMemoryError) {
            return null
        } finally {
            // Runs on every exit after the retriever is created, including the early return of a
            // found frame.
            metadata.release()
        }
    }

    /**
     * Compresses to JPEG at quality 85 in memory. It then decodes those bytes and runs them
     * through accept before touching the disk, so a black or unreadable encoding is never cached.
     */
    private fun writePoster(cache: File, bitmap: Bitmap) {
        try {
            val image =
                ByteArrayOutputStream()
                    .use { output ->
                        check(bitmap.compress(Bitmap.CompressFormat.JPEG, 85, output))
                        // A failed compress makes check throw, and the outer catch silently
                        // abandons the write.
                        output.toByteArray()
                    }
            val decoded = accept(BitmapFactory.decodeByteArray(image, 0, image.size)) ?: return
            // The decoded copy exists only for the check, so it is freed immediately.
            decoded.recycle()

            val atomicFile = AtomicFile(cache)
            val output = atomicFile.startWrite()
            try {
                output.write(image)
                atomicFile.finishWrite(output)
            } catch (error: Throwable) {
                // failWrite discards the partial temporary file and leaves any previous cache
                // untouched. The rethrow is then swallowed by the outer catch.
                atomicFile.failWrite(output)
                throw error
            }
        } catch (_: Exception) {
        } catch (_: OutOfMemoryError) {
        }
    }

    // Samples a 9x5 grid; a frame whose samples are all near-black is recycled and rejected.
    fun accept(bitmap: Bitmap?): Bitmap? =
        bitmap?.takeIf { image ->
            val looksBlack =
                (0..4).all { row ->
                    (0..8).all { column ->
                        val pixel =
                            image.getPixel(
                                (image.width - 1) * column / 8,
                                (image.height - 1) * row / 4
                            )
                        // Each channel at or below 20 of 255 counts as near-black. The grid
                        // reaches the edges: column 8, row 4 samples (width-1, height-1), and
                        // column 4 of a 641-wide image samples x = 320.
                        Color.red(pixel) <= 20 &&
                            Color.green(pixel) <= 20 &&
                            Color.blue(pixel) <= 20
                    }
                }
            // recycle returns Unit, so let { false } turns a black frame into a false predicate
            // and takeIf yields null. A non-black frame short-circuits and is never recycled.
            !looksBlack || image.recycle().let { false }
        }
}
