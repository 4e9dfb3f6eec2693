package ru.velvolor.youtubeblack

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.pager.PagerState

// Moves the pager one page forward, animated only when motion is enabled.
suspend fun scrollToNextPage(motion: Boolean, pager: PagerState) {
    // Forward moves use an explicit 380 ms FastOutSlowIn tween, while the backward move keeps the
    // pager's default spec.
    if (motion) {
        pager.animateScrollToPage(
            pager.currentPage + 1,
            animationSpec = tween(
                durationMillis = 380,
                easing = FastOutSlowInEasing,
            ),
        )
    } else {
        pager.scrollToPage(pager.currentPage + 1)
    }
}
