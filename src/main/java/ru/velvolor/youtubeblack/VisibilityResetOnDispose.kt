/*
 * Disposal result that reports the video as not visible once its effect leaves composition.
 */
package ru.velvolor.youtubeblack

import androidx.compose.runtime.DisposableEffectResult

private class VisibilityResetOnDispose(
    private val onVideoVisibilityChanged: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onVideoVisibilityChanged(false)
    }
}
