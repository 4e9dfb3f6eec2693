/*
 * Bundles a subtitle key and title with an optional local id and remote video.
 */
package ru.velvolor.youtubeblack

data class SubtitleTarget(
    val key: String,
    val title: String,
    val localId: String? = null,
    val remote: ServerVideo? = null
)
