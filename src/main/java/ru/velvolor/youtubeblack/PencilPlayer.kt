package ru.velvolor.youtubeblack

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/** Slider thumb of the player sliders: a filled dot of [paper] ringed in [ink]. */
@Composable
fun PencilPlayerThumb(ink: Color, paper: Color, modifier: Modifier = Modifier) {
    Canvas(modifier.size(18.dp)) {
        val radius = size.minDimension / 2f - 1.dp.toPx()
        drawCircle(paper, radius)
        drawCircle(ink, radius, style = Stroke(width = 2.dp.toPx()))
        drawCircle(ink, radius * 0.35f)
    }
}

/** Slider track of the player sliders: [ink] up to [fraction] (0..1), [rest] after it. */
@Composable
fun PencilPlayerTrack(fraction: Float, ink: Color, rest: Color, modifier: Modifier = Modifier) {
    Canvas(
        modifier
            .fillMaxWidth()
            .height(4.dp),
    ) {
        val y = size.height / 2f
        // Out-of-range fractions are clamped, so the fill never passes either end.
        val end = size.width * fraction.coerceIn(0f, 1f)
        drawLine(rest, Offset(0f, y), Offset(size.width, y), 1.5.dp.toPx(), StrokeCap.Round)
        if (end > 0f) drawLine(ink, Offset(0f, y), Offset(end, y), 2.5.dp.toPx(), StrokeCap.Round)
    }
}
