package ru.velvolor.youtubeblack

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/** Slider thumb in the pencil style: a filled dot ringed by a pencil line. */
@Composable
fun PencilPlayerThumb(ink: Color, fill: Color) {
    Canvas(Modifier.size(18.dp)) {
        val radius = size.minDimension / 2f - 1.dp.toPx()
        drawCircle(fill, radius)
        drawCircle(ink, radius, style = Stroke(width = 1.6.dp.toPx(), cap = StrokeCap.Round))
    }
}

/**
 * Slider track in the pencil style, drawn like PencilProgress: a faint full line and a firm
 * stroke up to [fraction] (0..1).
 */
@Composable
fun PencilPlayerTrack(fraction: Float, ink: Color, rest: Color) {
    Canvas(
        Modifier
            .fillMaxWidth()
            .height(4.dp),
    ) {
        val value = fraction.coerceIn(0f, 1f)
        val y = size.height / 2f
        drawLine(rest, Offset(0f, y), Offset(size.width, y), strokeWidth = 1.dp.toPx(), cap = StrokeCap.Round)
        // At zero the fill is skipped, so no round-capped dot appears.
        if (value > 0f) {
            val path = Path().apply {
                moveTo(0f, y + 0.25.dp.toPx())
                quadraticTo(size.width * value * 0.5f, y - 0.35.dp.toPx(), size.width * value, y)
            }
            drawPath(path, ink, style = Stroke(width = 2.1.dp.toPx(), cap = StrokeCap.Round))
        }
    }
}
