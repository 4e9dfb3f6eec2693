/*
 * Builds up a list of ScenePencilStroke records for pencil-style drawings; nothing is drawn here,
 * and callers read strokes afterwards. Every helper ends in line, which appends one stroke with a
 * width, opacity, start–end interval, optional clip and paper flag. Larger shapes are composed
 * from smaller ones: phone uses contour, segment and video; video uses contour and hatch; arrow
 * uses line or contour. contour also adds a faint shifted copy of each path.
 */
package ru.velvolor.youtubeblack

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.PathMeasure
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

class ScenePencil {
    val strokes = mutableListOf<ScenePencilStroke>()

    fun line(path: Path, start: Float, end: Float, width: Float = 1.7f, opacity: Float = .88f, clip: Path? = null, paper: Boolean = false) {
        // end is raised to at least start + .001, so every stroke has a non-empty interval; for
        // example, line(p, .5f, .4f) stores an end of .501.
        strokes += ScenePencilStroke(path, width, opacity, start, end.coerceAtLeast(start + .001f), clip, paper)
    }

    fun contour(path: Path, start: Float, end: Float, width: Float = 1.8f, opacity: Float = .9f, paper: Boolean = false) {
        line(path, start, end, width, opacity, paper = paper)
        // The ghost is the path shifted by (.85, .65) and drawn slightly later, at 43% width and
        // 32% opacity, giving a doubled edge. It never receives the paper flag.
        val ghost = Path()
        ghost.addPath(path, offset = Offset(.85f, .65f))
        line(ghost, start + .045f, end + .035f, width * .43f, opacity * .32f)
    }

    fun segment(x: Float, y: Float, x2: Float, y2: Float, start: Float, end: Float, width: Float = 1.7f, opacity: Float = .85f) {
        val path = Path()
        path.moveTo(x, y)
        // The control point is the midpoint nudged by (.5, -.6), so the segment bows slightly
        // instead of being straight.
        path.quadraticTo((x + x2) / 2f + .5f, (y + y2) / 2f - .6f, x2, y2)
        line(path, start, end, width, opacity)
    }

    fun hatch(
        x: Float,
        y: Float,
        w: Float,
        h: Float,
        clip: Path,
        start: Float,
        end: Float,
        amount: Float = 1f,
        density: Int = 27
    ) {
        // count scales with amount, but spacing divides by density - 1, so amount < 1 fills only
        // the left part of the band. With density 27 and amount .72, there are 19 strokes at
        // positions 0 to 18 of 26.
        val count = (density * amount).roundToInt().coerceAtLeast(1)
        repeat(count) { index ->
            val base = x - h + (w + h) * index / (density - 1f)
            val path = Path()
            path.moveTo(base + sin(index * 1.7f) * .6f, y - 2f)
            path.quadraticTo(base + h * .48f + cos(index * 2.3f), y + h * .5f, base + h + sin(index * .8f), y + h + 2f)
            // Start values are spread evenly from start up to just below end, and each stroke
            // lasts .025.
            val order = start + (end - start) * index / count
            line(path, order, order + .025f, width = .65f + (index % 4) * .17f, opacity = .23f + (index % 5) * .055f, clip = clip)
        }
    }

    fun video(x: Float, y: Float, w: Float, h: Float, start: Float, shade: Float = 1f) {
        val outer = pencilBox(x, y, w, h, 7f)
        val play = Path()
        play.moveTo(x + w * .41f, y + h * .24f)
        play.quadraticTo(x + w * .40f, y + h * .49f, x + w * .405f, y + h * .76f)
        play.quadraticTo(x + w * .57f, y + h * .63f, x + w * .70f, y + h * .51f)
        play.quadraticTo(x + w * .55f, y + h * .37f, x + w * .41f, y + h * .24f)
        play.close()
        val clip = Path().apply {
            // EvenOdd with the play shape inside the box makes the triangle a hole, so the
            // hatching covers the box around it.
            fillType = PathFillType.EvenOdd
            addPath(outer)
            addPath(play)
        }
        contour(outer, start, start + .15f, width = 1.65f)
        contour(play, start + .14f, start + .23f, width = 1.5f)
        hatch(x, y, w, h, clip, start + .23f, start + .40f, shade)
    }

    fun phone(x: Float, y: Float, w: Float, start: Float, shade: Float = .72f) {
        val h = w * 1.86f
        contour(pencilBox(x, y, w, h, 10f), start, start + .23f, paper = true)
        segment(x + w * .38f, y + 10f, x + w * .63f, y + 10.6f, start + .14f, start + .20f, width = 2.0f, opacity = .7f)
        video(x + 9f, y + 29f, w - 18f, w * .64f, start + .16f, shade)
        segment(x + 11f, y + w * 1.13f, x + w * .79f, y + w * 1.13f - .4f, start + .37f, start + .45f, opacity = .7f)
        segment(x + 11f, y + w * 1.26f, x + w * .62f, y + w * 1.26f + .6f, start + .41f, start + .49f, width = 1.25f, opacity = .45f)
        segment(x + w * .38f, y + h - 9f, x + w * .65f, y + h - 9.5f, start + .46f, start + .52f, width = 1.8f, opacity = .6f)
    }

    fun check(x: Float, y: Float, r: Float, start: Float) {
        contour(pencilCircle(x, y, r), start, start + .12f, width = 1.6f, paper = true)
        val mark = Path().apply {
            moveTo(x - r * .47f, y + .2f)
            lineTo(x - r * .10f, y + .36f * r)
            quadraticTo(x + r * .17f, y - .03f * r, x + r * .55f, y - .43f * r)
        }
        line(mark, start + .10f, start + .19f, width = 2.3f)
    }

    fun arrow(path: Path, end: Offset, angle: Float, start: Float, finish: Float, dashed: Boolean = false) {
        if (dashed) {
            val measure = PathMeasure()
            measure.setPath(path, false)
            val total = measure.length
            // Dashes sit in slots of about 12 length units, and each dash covers 52% of its slot.
            // For a length of 60, there are 5 slots, and the first dash runs from 0 to 6.24.
            val parts = (total / 12f).roundToInt().coerceAtLeast(1)
            repeat(parts) { index ->
                val piece = Path()
                measure.getSegment(total * index / parts, total * (index + .52f) / parts, piece, true)
                val order = start + (finish - start) * index / parts
                line(piece, order, order + .03f, width = 1.4f, opacity = .60f)
            }
        } else {
            contour(path, start, finish, width = 1.55f, opacity = .70f)
        }
        val head = Path().apply {
            // The two barbs point back from end at angle - .52 and angle + .60 radians, with
            // lengths 10 and 11, and are drawn from just before finish to .07 after it.
            moveTo(end.x - cos(angle - .52f) * 10f, end.y - sin(angle - .52f) * 10f)
            lineTo(end.x, end.y)
            lineTo(end.x - cos(angle + .60f) * 11f, end.y - sin(angle + .60f) * 11f)
        }
        line(head, finish - .02f, finish + .07f, width = 1.8f)
    }
}
