/*
 * Keeps preview thumbnails under a megabyte limit picked from a fixed list and saved in shared
 * preferences. Saving a new limit trims at once, and previews of pending downloads are passed as
 * pinned to both trim and clear.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import java.io.File

object ThumbnailCache {
    private const val Prefs = "storage"
    private const val Key = "thumbnail_limit_mb"
    private const val DefaultMb = 128
    val limits = listOf(32, 64, 128, 256)

    /**
     * Any stored value not in limits, such as 100, falls back to 128.
     */
    fun limitMb(context: Context) =
        context.getSharedPreferences(Prefs, Context.MODE_PRIVATE).getInt(Key, DefaultMb)
            .takeIf { it in limits } ?: DefaultMb

    fun setLimit(context: Context, megabytes: Int) {
        require(megabytes in limits)
        context.getSharedPreferences(Prefs, Context.MODE_PRIVATE).edit().putInt(Key, megabytes).apply()
        trim(context)
    }

    @Synchronized
    fun touch(file: File) {
        // A file's timestamp is rewritten at most once per minute of use.
        if (file.isFile && System.currentTimeMillis() - file.lastModified() > 60_000L) {
            file.setLastModified(System.currentTimeMillis())
        }
    }

    /**
     * The limit is converted to bytes, so 128 becomes 134217728.
     */
    @Synchronized
    fun trim(context: Context, protect: File? = null) =
        StorageFiles(context.filesDir, context.cacheDir)
            .trimPreviews(limitMb(context) * 1_048_576L, pinned() + listOfNotNull(protect))

    @Synchronized
    fun clear(context: Context) = StorageFiles(context.filesDir, context.cacheDir).clearPreviews(pinned())

    /**
     * Entries with a blank previewPath are skipped.
     */
    private fun pinned() = PendingDownloads.entries.value
        .mapNotNullTo(mutableSetOf()) { it.previewPath.takeIf(String::isNotBlank)?.let(::File) }
}
