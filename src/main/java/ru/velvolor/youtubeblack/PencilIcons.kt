/*
 * Turns a glyph's path string into a 24dp stroked line icon that Icon tints. The Favorite glyph
 * also gets a faint fill and diagonal hatching clipped to its outline. Each glyph's vector is
 * cached across recompositions.
 */
package ru.velvolor.youtubeblack

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.min

// Stroke width of the glyph outlines.
private const val PENCIL_ICON_STROKE = 1.65f

// Draws a glyph's path data as a 24dp line icon, tinted like a regular Icon.
@Composable
fun Symbol(
    glyph: Glyph,
    description: String? = null,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) {
    // Keyed on glyph only, so the path is parsed again only when the glyph changes; description
    // and tint never touch the cached vector.
    val symbol = remember(glyph) {
        ImageVector.Builder(
            name = "Pencil${glyph.name}",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        ).apply {
            val pathNodes = PathParser().parsePathString(glyph.path).toNodes()
            if (glyph == Glyph.Favorite) {
                // Translucent fill plus a diagonal hatch clipped to the glyph outline.
                addPath(
                    pathData = pathNodes, fill = SolidColor(Color.Black), fillAlpha = 0.16f,
                    stroke = SolidColor(Color.Black), strokeLineWidth = PENCIL_ICON_STROKE,
                    strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round,
                )
                // The clip reuses the glyph outline, so hatch lines outside it are cut away.
                addGroup(clipPathData = pathNodes)
                // Seventeen lines parallel to the main diagonal, spaced 2.6 apart and clamped to
                // the 0..24 viewport. For it=2 (o=5.2) this gives "M0,5.2 L18.8,24", and for it=-2
                // it gives "M5.2,0 L24,18.8".
                val hatch = (-8..8).joinToString(" ") {
                    val o = it * 2.6f
                    "M${max(0f, -o)},${max(0f, o)} L${min(24f, 24f - o)},${min(24f, 24f + o)}"
                }
                addPath(
                    pathData = PathParser().parsePathString(hatch).toNodes(),
                    stroke = SolidColor(Color.Black), strokeAlpha = 0.7f,
                    strokeLineWidth = 0.7f, strokeLineCap = StrokeCap.Round,
                )
                // Closes the clip group so that any later path is not clipped.
                clearGroup()
            } else {
                addPath(
                    pathData = pathNodes,
                    stroke = SolidColor(Color.Black), strokeLineWidth = PENCIL_ICON_STROKE,
                    strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round,
                )
            }
        }.build()
    }
    Icon(
        imageVector = symbol,
        contentDescription = description,
        modifier = modifier.size(24.dp),
        tint = tint,
    )
}

/**
 * Closed outline of four cubic curves around the centre (12,12), with a radius of about 8.5.
 */
private const val PENCIL_ICON_CIRCLE =
    "M20.5,12 C20.6,16.7 16.8,20.5 12.1,20.5 C7.3,20.6 3.5,16.8 3.5,12 C3.4,7.3 7.2,3.5 12,3.5 C16.8,3.4 20.5,7.3 20.5,12 Z"
