/*
 * Draws the mark from the stroke list in pencilStrokes onto a 108-unit square view box, and
 * reveals each stroke bit by bit as progress moves through that stroke's start-to-end window. Each
 * stroke's path is parsed once and cached alongside a PathMeasure, so a partly drawn stroke can be
 * cut by length. Strokes flagged as clipped are drawn only inside the even-odd outline. The view
 * box is scaled to fit the canvas's smaller side and centred on the other.
 */
package ru.velvolor.youtubeblack

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.vector.PathParser

@Composable
fun PencilMark(
    modifier: Modifier = Modifier,
    ink: Color = Color(0xFF242424),
    progress: Float = 1f,
) {
    // Indexes line up with pencilStrokes, and the draw loop relies on this when it reads
    // paths[index] and pathMeasures[index].
    val paths = remember {
        pencilStrokes.map { stroke ->
            PathParser().parsePathString(stroke.data).toPath()
        }
    }
    val pathMeasures = remember(paths) {
        paths.map { path ->
            PathMeasure().apply {
                // With forceClosed false, the measured length covers only the drawn stroke and not
                // an implied segment back to its start.
                setPath(path = path, forceClosed = false)
            }
        }
    }
    // Clip outline for clipped strokes: rounded frame with a triangular cut-out.
    val penPath = remember {
        Path().apply {
            // Even-odd filling turns the inner triangle into a hole, so points inside both
            // subpaths fall outside the clip.
            fillType = PathFillType.EvenOdd
            addPath(
                PathParser().parsePathString(
                    "M24.2,40.7 C22.8,35.5 27.3,33.9 32.6,33.5 C45.1,32.1 63.4,32.7 76.6,31.8 C82.9,31.3 85.2,35.1 85.4,40.1 C86.3,48.6 85.5,60.5 84.7,67.7 C84.1,72.5 82.6,75.3 76.1,75.7 C61.8,76.1 43.5,75.2 30.1,76.5 C24.9,76.6 22.3,73.6 22.5,68.8 C22.1,58.7 23.5,47.5 24.2,40.7 Z"
                ).toPath()
            )
            addPath(PathParser().parsePathString("M46.1,42.8 L45.8,66.2 L65.4,55 Z").toPath())
        }
    }

    Canvas(modifier = modifier) {
        val viewBoxSize = 108f
        // For example, a 216x108 canvas gives a scale of 1, with dx 54 and dy 0, so the view box
        // sits centred horizontally.
        val scale = minOf(size.width, size.height) / viewBoxSize
        val dx = (size.width - viewBoxSize * scale) / 2f
        val dy = (size.height - viewBoxSize * scale) / 2f

        // The translate is applied straight to the transform rather than through a scoped helper,
        // so the finally block must undo it.
        drawContext.transform.translate(dx, dy)
        try {
            scale(scaleX = scale, scaleY = scale, pivot = Offset.Zero) {
                // A stroke's local progress is its share of its own window, clamped to 0..1; with
                // start 0.2, end 0.6 and progress 0.4, half the path length is drawn.
                pencilStrokes.forEachIndexed { index, stroke ->
                    val strokeProgress = ((progress - stroke.start) / (stroke.end - stroke.start))
                        .coerceIn(0f, 1f)
                    if (strokeProgress > 0f) {
                        // A finished stroke reuses the cached path instead of building a new
                        // segment.
                        val path = if (strokeProgress == 1f) {
                            paths[index]
                        } else {
                            // A partial stroke gets a new path each frame holding the first
                            // strokeProgress fraction of its length, starting with a moveTo.
                            Path().also { segment ->
                                pathMeasures[index].getSegment(
                                    startDistance = 0f,
                                    stopDistance = pathMeasures[index].length * strokeProgress,
                                    destination = segment,
                                    startWithMoveTo = true,
                                )
                            }
                        }

                        val drawStroke: DrawScope.() -> Unit = {
                            drawPath(
                                path = path,
                                color = ink,
                                alpha = stroke.opacity,
                                style = Stroke(
                                    width = stroke.width,
                                    cap = StrokeCap.Round,
                                    join = StrokeJoin.Round,
                                ),
                            )
                        }

                        // Clipped strokes show only where they intersect penPath.
                        if (stroke.clipped) {
                            clipPath(path = penPath, clipOp = ClipOp.Intersect) {
                                drawStroke()
                            }
                        } else {
                            drawStroke()
                        }
                    }
                }
            }
        } finally {
            // Restores the translation even if drawing throws, so later draws on this canvas are
            // not shifted.
            drawContext.transform.translate(-dx, -dy)
        }
    }
}
