/*
 * Shows the app content under a full-screen splash overlay that traces a mark with PencilMark and
 * then fades away. The overlay is shown only if the caller enables it and system animations are
 * on. Once `ready` is true, the mark draws over 900 ms, pauses 80 ms and fades in 160 ms, about
 * 1140 ms in all. A tap or a back press hides it at once, and the single `showOverlay` flag
 * controls the overlay, the content's accessibility and the back handler.
 */
package ru.velvolor.youtubeblack

import android.animation.ValueAnimator
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
fun LaunchAnimation(
    ready: Boolean,
    enabled: Boolean,
    content: @Composable () -> Unit,
) {
    // Read once per composition lifetime, so a later change to the system animator setting does
    // not affect an overlay already decided.
    val systemAnimationsEnabled = remember { ValueAnimator.areAnimatorsEnabled() }
    // Nothing here sets this back to true, so once hidden the overlay stays gone.
    val showOverlay = remember { mutableStateOf(enabled && systemAnimationsEnabled) }
    val progress = remember { Animatable(0.0406f) }
    val overlayAlpha = remember { Animatable(1f) }
    // True on dark backgrounds (luminance below 0.5), which selects a dark overlay with light ink.
    val lightMark = MaterialTheme.colorScheme.background.luminance() < 0.5f

    // A tap or back press changes `showOverlay` and restarts this effect, which cancels any
    // running animation and then returns early.
    LaunchedEffect(ready, showOverlay.value) {
        if (!ready || !showOverlay.value) return@LaunchedEffect
        progress.animateTo(1f, tween(durationMillis = 900, easing = LinearEasing))
        delay(80)
        overlayAlpha.animateTo(0f, tween(durationMillis = 160))
        showOverlay.value = false
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The content is composed underneath the whole time, but its semantics are cleared so
        // accessibility services see only the overlay's description.
        Box(
            modifier = if (showOverlay.value) Modifier
                .fillMaxSize()
                .clearAndSetSemantics { }
            else Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) { content() }

        // The overlay is declared after the content, so it draws on top of it and takes its
        // touches.
        if (showOverlay.value) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer { alpha = overlayAlpha.value }
                    .background(if (lightMark) Color(0xFF111111) else Color(0xFFFAFAFA))
                    .pointerInput(Unit) { detectTapGestures { showOverlay.value = false } }
                    .semantics { contentDescription = "YouTube Black" },
                contentAlignment = Alignment.Center,
            ) {
                PencilMark(
                    modifier = Modifier.size(288.dp),
                    ink = if (lightMark) Color(0xFFEDEDED) else Color(0xFF242424),
                    progress = progress.value,
                )
            }
        }
    }

    // While the overlay is visible, back only dismisses it.
    BackHandler(enabled = showOverlay.value) { showOverlay.value = false }
}
