/*
 * Shares one close-icon lambda, built once, for use as a composable slot.
 */
package ru.velvolor.youtubeblack

import androidx.compose.runtime.Composable

object ComposableSingletonsYoutubeAuthUi {
    val closeIcon: @Composable () -> Unit = {
        Symbol(
            glyph = Glyph.Close,
            description = "Закрыть",
        )
    }
}
