/*
 * Maps a sensor angle in degrees to an axis, leaving angles between the bands undecided. On
 * devices whose natural orientation is landscape, the axes are swapped.
 */
@file:JvmName("VideoFullscreenPolicyKt")

package ru.velvolor.youtubeblack

// Angles between the portrait and landscape bands are treated as undecided.
internal fun videoDeviceAxis(
    degrees: Int,
    naturalLandscape: Boolean = false,
): VideoDeviceAxis? {
    val projectedAxis = when (degrees) {
        in 0..25, in 155..205, in 335..359 -> VideoDeviceAxis.Portrait
        in 60..120, in 240..300 -> VideoDeviceAxis.Landscape
        else -> null
    } ?: return null
    return if (!naturalLandscape) {
        projectedAxis
    } else when (projectedAxis) {
        VideoDeviceAxis.Portrait -> VideoDeviceAxis.Landscape
        VideoDeviceAxis.Landscape -> VideoDeviceAxis.Portrait
    }
}
