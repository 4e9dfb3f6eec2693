package ru.velvolor.youtubeblack

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Process-wide count of open video surfaces.
 */
object StorageActivity {

    /** Number of video surfaces open right now. */
    val videos = MutableStateFlow(0)

    /** Counter, not a boolean, so overlapping opens and closes are each counted. */
    @Synchronized
    fun videoOpened() {
        // Synchronized so concurrent increments aren't lost.
        videos.value += 1
    }

    @Synchronized
    fun videoClosed() {
        // An unmatched close stays at zero instead of going negative.
        videos.value = (videos.value - 1).coerceAtLeast(0)
    }
}
