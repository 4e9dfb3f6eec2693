package ru.velvolor.youtubeblack

import androidx.compose.foundation.pager.PagerState

// Moves the pager one page back, animated only when motion is enabled.
suspend fun scrollToPreviousPage(motion: Boolean, pager: PagerState) {
    if (motion) {
        // Default spec here, unlike the forward move's 380 ms tween.
        pager.animateScrollToPage(pager.currentPage - 1)
    } else {
        pager.scrollToPage(pager.currentPage - 1)
    }
}
