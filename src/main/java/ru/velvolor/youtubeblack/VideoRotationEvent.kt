/*
 * Holds a device axis, which may be null, plus auto-rotate and settled flags that both default to
 * true.
 */
package ru.velvolor.youtubeblack

internal data class VideoRotationEvent(
    val axis: VideoDeviceAxis?,
    val autoRotateEnabled: Boolean = true,
    val settled: Boolean = true,
)
