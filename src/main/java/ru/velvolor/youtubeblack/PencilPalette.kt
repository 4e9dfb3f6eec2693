/*
 * Groups five named colours so they can be passed around together.
 */
package ru.velvolor.youtubeblack

import androidx.compose.ui.graphics.Color

data class PencilPalette(
    val paper: Color,
    val ink: Color,
    val muted: Color,
    val line: Color,
    val surface: Color,
)
