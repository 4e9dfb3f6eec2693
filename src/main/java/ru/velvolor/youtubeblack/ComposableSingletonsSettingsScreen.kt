/*
 * Holds one shared composable lambda that draws the back glyph with a Russian text argument.
 */
package ru.velvolor.youtubeblack

import androidx.compose.runtime.Composable

val backIcon: @Composable () -> Unit = { Symbol(Glyph.Back, "Назад") }
