/*
 * Brings reveal to 1f, animating over 650 ms with FastOutSlowInEasing when motion is true,
 * otherwise snapping there at once.
 */
package ru.velvolor.youtubeblack

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun revealCoach(motion: Boolean, reveal: Animatable<Float, AnimationVector1D>) {
    if (motion) reveal.animateTo(1f, tween(650, easing = FastOutSlowInEasing)) else reveal.snapTo(1f)
}
