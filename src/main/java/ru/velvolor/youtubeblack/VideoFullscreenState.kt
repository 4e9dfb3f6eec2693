package ru.velvolor.youtubeblack

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class VideoFullscreenState {
    /**
     * Compose state, so reads of fullscreen and portraitLocked recompose whenever a new immutable
     * policy copy is assigned.
     */
    private var policy by mutableStateOf(VideoFullscreenPolicy())

    val fullscreen: Boolean
        get() = policy.fullscreen

    val portraitLocked: Boolean
        get() = policy.portraitLocked

    /**
     * Counts as a manual choice held until the device leaves the current axis.
     */
    fun enterFullscreen() {
        policy = policy.manually(fullscreen = true)
    }

    fun exitFullscreen() {
        policy = policy.manually(fullscreen = false)
    }

    internal fun observe(event: VideoRotationEvent) {
        policy = policy.observe(event)
    }

    internal fun allowAutomatic(enabled: Boolean) {
        policy = policy.allowAutomatic(enabled)
    }
}
