/*
 * Gives composables one UiHaptics per view, kept across recompositions and rebuilt only when
 * LocalView changes.
 */
@file:JvmName("UiHapticsKt")

package ru.velvolor.youtubeblack

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalView

@Composable
fun rememberUiHaptics(): UiHaptics {
    val view = LocalView.current
    return remember(view) { UiHaptics(view) }
}
