package ru.velvolor.youtubeblack

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/**
 * Slider thumb in the pencil style: a slightly uneven round knob filled with [fill] and outlined
 * in [ink]. Callers centre it in their own touch area.
 */
@Composable
fun PencilPlayerThumb(ink: Color, fill: Color, modifier: Modifier = Modifier) {
    Canvas(modifier.size(18.dp)) {
        val w = size.width
        val h = size.height
        val knob = Path().apply {
            moveTo(w * 0.92f, h * 0.50f)
            cubicTo(w * 0.93f, h * 0.74f, w * 0.73f, h * 0.93f, w * 0.50f, h * 0.92f)
            cubicTo(w * 0.26f, h * 0.93f, w * 0.07f, h * 0.74f, w * 0.08f, h * 0.50f)
            cubicTo(w * 0.07f, h * 0.26f, w * 0.27f, h * 0.07f, w * 0.50f, h * 0.08f)
            cubicTo(w * 0.74f, h * 0.07f, w * 0.93f, h * 0.26f, w * 0.92f, h * 0.50f)
            close()
        }
        drawPath(knob, fill)
        drawPath(knob, ink, style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round))
    }
}
