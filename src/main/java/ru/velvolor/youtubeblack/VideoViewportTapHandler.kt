/*
 * Turns taps on the video viewport into player actions. A single tap shows or hides the controls
 * and bumps the interaction counter. A double tap either seeks with videoViewportSeek or toggles
 * playback with videoViewportToggle, depending on where it lands. Both helpers receive the same
 * controls and interaction state.
 */
package ru.velvolor.youtubeblack

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer

internal class VideoViewportTapHandler(
    private val interactionsEnabled: Boolean,
    private val feedback: UiHaptics,
    private val player: ExoPlayer,
    private val seekFeedback: MutableState<String?>,
    private val controls: MutableState<Boolean>,
    private val interaction: MutableIntState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            // Double tap on the left 40% seeks back, on the right 40% seeks forward, in the middle toggles playback.
            onDoubleTap = { offset ->
                when {
                    // size is the pointer area in pixels, so on a 1000-px-wide view any x below
                    // 400 seeks back 10 000 ms.
                    offset.x < size.width * 0.4f ->
                        videoViewportSeek(
                            interactionsEnabled,
                            feedback,
                            player,
                            seekFeedback,
                            controls,
                            interaction,
                            -10_000L,
                        )
                    // On the same 1000-px view, any x above 600 seeks forward 10 000 ms, and x
                    // from 400 to 600 inclusive falls through to the toggle.
                    offset.x > size.width * 0.6f ->
                        videoViewportSeek(
                            interactionsEnabled,
                            feedback,
                            player,
                            seekFeedback,
                            controls,
                            interaction,
                            10_000L,
                        )
                    else ->
                        videoViewportToggle(interactionsEnabled, feedback, player, controls, interaction)
                }
            },
            onTap = {
                controls.value = !controls.value
                interaction.intValue++
            },
        )
    }
}
