/*
 * Draws hand-drawn pencil-style decorations with Compose: a wobbly rounded frame applied as a
 * modifier, a faintly curved divider, a progress bar and an animated underline under a navigation
 * glyph. pencilFrame builds the frame path and pencilOutline strokes it twice, the second pass
 * shifted a little and fainter to look retraced. Each piece takes its ink from the theme's
 * onSurface colour and varies only alpha and stroke width. The progress and underline values are
 * read inside their draw blocks and clamped or animated before they shape the curves.
 */
package ru.velvolor.youtubeblack

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.min

// Rounded rectangle whose edges wobble slightly off the straight line, like a hand-drawn frame.
private fun pencilFrame(rect: Rect, radius: Float): Path {
    // The corner radius is capped at half the shorter side so opposite corners cannot overlap, and
    // negative radii become zero; for example, a 20 by 10 rect with radius 12 gives r = 5.
    val r = min(radius, min(rect.width, rect.height) / 2f).coerceAtLeast(0f)
    val left = rect.left
    val top = rect.top
    val right = rect.right
    val bottom = rect.bottom
    return Path().apply {
        // Each edge is a cubic whose control points stray a fraction of a pixel off the straight
        // line, followed by a quadratic corner. The last quadratic returns to this starting point,
        // so close() adds no visible segment.
        moveTo(left + r, top + 0.35f)
        cubicTo(left + rect.width * 0.36f, top - 0.45f, right - r * 1.6f, top + 0.5f, right - r, top)
        quadraticTo(right + 0.2f, top - 0.2f, right, top + r)
        cubicTo(right - 0.4f, top + rect.height * 0.38f, right + 0.45f, bottom - r * 1.5f, right, bottom - r)
        quadraticTo(right + 0.1f, bottom + 0.3f, right - r, bottom)
        cubicTo(left + rect.width * 0.65f, bottom - 0.4f, left + r * 1.6f, bottom + 0.45f, left + r, bottom)
        quadraticTo(left - 0.3f, bottom + 0.2f, left, bottom - r)
        cubicTo(left + 0.4f, top + rect.height * 0.62f, left - 0.35f, top + r * 1.5f, left, top + r)
        quadraticTo(left - 0.25f, top - 0.2f, left + r, top + 0.35f)
        close()
    }
}

@Composable
fun Modifier.pencilOutline(
    radius: Dp = 12.dp,
    emphasis: Boolean = false,
    ink: Color = MaterialTheme.colorScheme.onSurface,
): Modifier = drawWithCache {
    // Insetting the rect keeps the stroke inside the bounds. The coerceAtLeast calls below stop
    // right or bottom from falling below the inset when the element is smaller than twice the
    // inset.
    val inset = if (emphasis) 1.3.dp.toPx() else 1.dp.toPx()
    // drawWithCache rebuilds this path only when the size or the read values change, while
    // onDrawWithContent runs on every draw.
    val path = pencilFrame(
        rect = Rect(
            left = inset,
            top = inset,
            right = (size.width - inset).coerceAtLeast(inset),
            bottom = (size.height - inset).coerceAtLeast(inset),
        ),
        radius = radius.toPx(),
    )
    onDrawWithContent {
        // Content is drawn first so the outline sits on top of it.
        drawContent()
        drawPath(
            path = path,
            color = ink.copy(alpha = if (emphasis) 0.85f else 0.24f),
            style = Stroke(
                width = if (emphasis) 1.35.dp.toPx() else 0.8.dp.toPx(),
                cap = StrokeCap.Round,
                join = StrokeJoin.Round,
            ),
        )
        // Faint second stroke, slightly offset, for a retraced pencil look.
        val dx = 0.65.dp.toPx()
        val dy = 0.35.dp.toPx()
        // The canvas is shifted for the second stroke only. The finally block undoes the shift
        // even if drawing throws, so any later drawing in this scope is not offset.
        drawContext.transform.translate(dx, dy)
        try {
            drawPath(
                path = path,
                color = ink.copy(alpha = if (emphasis) 0.24f else 0.09f),
                style = Stroke(
                    width = 0.4.dp.toPx(),
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round,
                ),
            )
        } finally {
            drawContext.transform.translate(-dx, -dy)
        }
    }
}

@Composable
fun PencilDivider(modifier: Modifier = Modifier) {
    val ink = MaterialTheme.colorScheme.onSurface
    Canvas(
        modifier
            .fillMaxWidth()
            .height(1.dp),
    ) {
        // A single cubic runs from the left middle to the right edge, with one control point above
        // centre and one below, giving a slight S-shaped wobble inside the 1dp height.
        val path = Path().apply {
            moveTo(0f, size.height * 0.5f)
            cubicTo(
                size.width * 0.30f,
                size.height * 0.20f,
                size.width * 0.70f,
                size.height * 0.85f,
                size.width,
                size.height * 0.45f,
            )
        }
        drawPath(
            path = path,
            color = ink.copy(alpha = 0.16f),
            style = Stroke(width = 0.65.dp.toPx(), cap = StrokeCap.Round),
        )
    }
}

@Composable
fun PencilProgress(
    progress: () -> Float,
    modifier: Modifier = Modifier,
) {
    val ink = MaterialTheme.colorScheme.onSurface
    Canvas(
        modifier
            .fillMaxWidth()
            .height(4.dp)
            .semantics {
                // Accessibility gets the same clamped value as the drawing, always within 0 to 1.
                progressBarRangeInfo = ProgressBarRangeInfo(
                    current = progress().coerceIn(0f, 1f),
                    range = 0f..1f,
                )
            },
    ) {
        // Progress is read during drawing, and out-of-range values are clamped, so 1.4 draws as
        // full.
        val value = progress().coerceIn(0f, 1f)
        val inset = 1.dp.toPx()
        // The track loses the inset on both sides; with a 3px inset, a 100px width gives a 94px
        // track.
        val width = (size.width - inset * 2f).coerceAtLeast(0f)
        val y = size.height / 2f
        drawLine(
            color = ink.copy(alpha = 0.17f),
            start = Offset(inset, y),
            end = Offset(inset + width, y),
            strokeWidth = 1.dp.toPx(),
            cap = StrokeCap.Round,
        )
        // At zero only the faint track is drawn. Otherwise the bold stroke ends at inset + width *
        // value; for value 0.5 on a 94px track it ends 47px in, with its control point at 23.5px
        // pulling the curve slightly upward.
        if (value > 0f) {
            val path = Path().apply {
                moveTo(inset, y + 0.25.dp.toPx())
                quadraticTo(
                    inset + width * value * 0.5f,
                    y - 0.35.dp.toPx(),
                    inset + width * value,
                    y,
                )
            }
            drawPath(
                path = path,
                color = ink,
                style = Stroke(width = 2.1.dp.toPx(), cap = StrokeCap.Round),
            )
        }
    }
}

@Composable
fun PencilNavIcon(glyph: Glyph, selected: Boolean) {
    // The animation runs over 180 ms, or jumps at once when pencil motion is disabled.
    val reveal by animateFloatAsState(
        targetValue = if (selected) 1f else 0f,
        animationSpec = tween(durationMillis = if (rememberPencilMotionEnabled()) 180 else 0),
        label = "navigation underline",
    )
    val ink = MaterialTheme.colorScheme.onSurface
    Column(
        modifier = Modifier.size(width = 40.dp, height = 28.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Symbol(glyph = glyph, modifier = Modifier.size(22.dp))
        Canvas(Modifier.size(width = 20.dp, height = 4.dp)) {
            // reveal moves the end point of the underline toward 0.92 of the width and sets its
            // alpha, so the underline grows and fades in together and is skipped entirely when
            // fully hidden.
            if (reveal > 0f) {
                drawPath(
                    path = Path().apply {
                        moveTo(size.width * 0.08f, size.height * 0.55f)
                        quadraticTo(
                            size.width * reveal * 0.45f,
                            size.height * 0.15f,
                            size.width * reveal * 0.92f,
                            size.height * 0.45f,
                        )
                    },
                    color = ink,
                    alpha = reveal,
                    style = Stroke(width = 1.65.dp.toPx(), cap = StrokeCap.Round),
                )
            }
        }
    }
}
