/*
 * Immutable policy that decides whether video is fullscreen from manual toggles and rotation
 * events; each method returns a changed copy. observe records the latest raw axis and the last
 * settled one. Once an axis settles, applyAutomatic sets fullscreen for landscape and clears it
 * for portrait. It does nothing when auto-rotate is off, automatic switching is disallowed, or a
 * manual choice is anchored to that same axis.
 */
package ru.velvolor.youtubeblack

internal data class VideoFullscreenPolicy(
    val fullscreen: Boolean = false,
    private val manual: Boolean = false,
    private val anchor: VideoDeviceAxis? = null,
    private val rawAxis: VideoDeviceAxis? = null,
    private val stableAxis: VideoDeviceAxis? = null,
    private val autoRotate: Boolean = true,
    private val automaticAllowed: Boolean = true,
) {
    /**
     * True after a manual exit from fullscreen, until an automatic switch resets manual to false.
     */
    val portraitLocked: Boolean
        get() = manual && !fullscreen

    /**
     * Anchors the choice to the current raw axis, so only a settled turn to another axis can
     * override it.
     */
    fun manually(fullscreen: Boolean): VideoFullscreenPolicy = copy(
        fullscreen = fullscreen,
        manual = true,
        anchor = rawAxis,
    )

    fun observe(event: VideoRotationEvent): VideoFullscreenPolicy =
        copy(
            rawAxis = event.axis,
            stableAxis = if (event.settled && event.axis != null) event.axis else stableAxis,
            autoRotate = event.autoRotateEnabled,
        ).let { next ->
            if (event.settled && event.axis != null) {
                next.applyAutomatic(event.axis)
            } else {
                next
            }
        }

    fun allowAutomatic(enabled: Boolean): VideoFullscreenPolicy =
        copy(automaticAllowed = enabled).let { next ->
            if (enabled && rawAxis == stableAxis) {
                next.applyAutomatic(stableAxis)
            } else {
                next
            }
        }

    // A manual choice holds while the device stays on the axis it was made in.
    private fun applyAutomatic(axis: VideoDeviceAxis?): VideoFullscreenPolicy = when {
        axis == null || !autoRotate || !automaticAllowed -> this
        // A manual choice made before any axis was known adopts the first settled axis as its
        // anchor instead of being overridden.
        manual && anchor == null -> copy(anchor = axis)
        manual && anchor == axis -> this
        else -> copy(
            fullscreen = axis == VideoDeviceAxis.Landscape,
            manual = false,
            anchor = null,
        )
    }
}
