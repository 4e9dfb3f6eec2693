/*
 * Trims the thumbnail cache and ignores any exception it throws.
 */
package ru.velvolor.youtubeblack

internal suspend fun trimThumbnailCache() {
    runCatching { ThumbnailCache.trim(CloudLibrary.context) }
}
