/*
 * Immutable snapshot of one track's metadata and playback; every field has a default, so
 * MusicState() is empty.
 */
package ru.velvolor.youtubeblack

import android.net.Uri

/**
 * loadCover decodes cover only for file URIs and returns null for any other scheme.
 */
data class MusicState(
    val id: String = "", val title: String = "", val artist: String = "", val cover: Uri? = null,
    val playing: Boolean = false, val position: Long = 0, val duration: Long = 0,
    val error: String = "", val favoriteKey: String = "", val isPrn: Boolean = false,
    val collectionKey: String = ""
)
