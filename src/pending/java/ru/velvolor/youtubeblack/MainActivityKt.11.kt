/*
 * Draws a 24dp round selection badge: when selected it is filled and ringed in Flamingo with a
 * check mark, otherwise a translucent Mist fill with a near-white 1.5dp ring and nothing inside.
 */
package ru.velvolor.youtubeblack

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun SelectionBadge(selected: Boolean, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier.size(24.dp),
        shape = CircleShape,
        color = if (selected) Flamingo else Mist.copy(alpha = .78f),
        border = BorderStroke(1.5.dp, if (selected) Flamingo else Color.White.copy(alpha = .92f))
    ) {
        // The 20dp check sits centered in the 24dp circle, leaving 2dp on each side.
        if (selected) Box(contentAlignment = Alignment.Center) { Symbol(Glyph.Check, "Выбрано", Modifier.size(20.dp)) }
    }
}
