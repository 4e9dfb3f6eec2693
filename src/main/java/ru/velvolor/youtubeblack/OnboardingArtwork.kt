/*
 * Draws hand-sketched onboarding illustrations on a Compose Canvas that appear stroke by stroke.
 * pencilScene builds each page's stroke list by passing coordinates on a 360x300 artboard to a
 * ScenePencil builder, using pencilBox and pencilCircle for wobbly outlines. OnboardingArtwork
 * caches that list per page and drives one reveal value from 0 to 1. Each stroke maps that value
 * into its own start-to-end window and draws a growing prefix of its path. The reveal advances
 * only while the page is active and the lifecycle is resumed, and it jumps straight to 1 when
 * motion is off.
 */
package ru.velvolor.youtubeblack

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

@Composable
fun OnboardingArtwork(page: Int, active: Boolean, ink: Color, paper: Color, modifier: Modifier = Modifier) {
    val motion = rememberPencilMotionEnabled()
    // Collected as state so that leaving or re-entering RESUMED restarts the effect below. A
    // restart cancels a running animateTo and leaves the reveal at the value it had reached.
    val lifecycle by LocalLifecycleOwner.current.lifecycle.currentStateFlow.collectAsState()
    // Keyed on page, so a new page gets a fresh Animatable that starts at 0, or at 1 when motion
    // is off.
    val reveal = remember(page) { Animatable(if (motion) 0f else 1f) }
    val scene = remember(page) { pencilScene(page) }
    LaunchedEffect(page, active, motion, lifecycle) {
        if (!motion) reveal.snapTo(1f)
        else if (active && lifecycle.isAtLeast(Lifecycle.State.RESUMED) && reveal.value < 1f) {
            val start = reveal.value
            // The duration scales with what is left, so resuming keeps the same speed: from 0.4 it
            // runs 1150 × 0.6 = 690 ms. The max keeps the duration at least 1 ms.
            reveal.animateTo(1f, tween(max((1_150f * (1f - start)).roundToInt(), 1), easing = LinearEasing))
        }
    }
    Canvas(modifier) {
        // Fit the 360x300 artboard into the canvas, centred.
        val scale = min(size.width / 360f, size.height / 300f)
        // For a 720x300 canvas, the scale is min(2, 1) = 1, so the artboard shifts 180 units right
        // and 0 down.
        translate((size.width - 360f * scale) / 2f, (size.height - 300f * scale) / 2f) {
            scale(scale, scale, pivot = Offset.Zero) {
                val progress = reveal.value
                scene.forEach { stroke ->
                    val local = ((progress - stroke.start) / (stroke.end - stroke.start)).coerceIn(0f, 1f)
                    // Skips strokes whose window has not begun. The negated test also skips NaN,
                    // which arises when start equals end and progress sits exactly on that value.
                    if (!(local > 0f)) return@forEach
                    // Paper strokes first fill their whole path in the paper colour at full alpha.
                    // This covers anything painted earlier beneath them before their ink grows.
                    if (stroke.paper) drawPath(stroke.path, paper, 1f)
                    // A partly revealed stroke keeps only the leading fraction of its length:
                    // local 0.25 on a 200-unit path keeps the first 50 units. A finished stroke
                    // reuses the full path without measuring.
                    val path = if (local >= 1f) stroke.path else Path().also { stroke.measure.getSegment(0f, stroke.measure.length * local, it, true) }
                    // With a clip, ink survives only where it intersects the clip path.
                    val clip = stroke.clip
                    if (clip == null) drawPath(path, ink, stroke.opacity, style = Stroke(stroke.width, cap = StrokeCap.Round, join = StrokeJoin.Round))
                    else clipPath(clip, ClipOp.Intersect) { drawPath(path, ink, stroke.opacity, style = Stroke(stroke.width, cap = StrokeCap.Round, join = StrokeJoin.Round)) }
                }
            }
        }
    }
}

/**
 * Traces a slightly irregular rounded rectangle clockwise on screen: top, right, bottom and left
 * edges, with r-sized corners between them. The sub-unit offsets are absolute, so the wobble stays
 * the same size whatever w and h are.
 */
internal fun pencilBox(x: Float, y: Float, w: Float, h: Float, r: Float) = Path().apply {
    moveTo(x + r + .7f, y + .5f)
    cubicTo(x + w * .38f, y - .9f, x + w * .7f, y + .8f, x + w - r, y - .4f)
    quadraticTo(x + w + .4f, y - .6f, x + w, y + r + 1f)
    cubicTo(x + w - .7f, y + h * .38f, x + w + 1.2f, y + h * .68f, x + w - .6f, y + h - r)
    quadraticTo(x + w - .2f, y + h + .6f, x + w - r - .8f, y + h + .2f)
    cubicTo(x + w * .66f, y + h - .6f, x + w * .3f, y + h + 1f, x + r, y + h - .1f)
    quadraticTo(x - .8f, y + h + .5f, x + .2f, y + h - r)
    cubicTo(x + 1f, y + h * .64f, x - 1.1f, y + h * .36f, x - .2f, y + r)
    quadraticTo(x - .7f, y - .7f, x + r + .7f, y + .5f)
    close()
}

/**
 * Approximates a circle with four cubic curves, one per quadrant, running from near the rightmost
 * point through the bottom, left and top. Control distances near the usual 0.55 r, plus small
 * jitter, keep it round but hand-drawn.
 */
internal fun pencilCircle(x: Float, y: Float, r: Float) = Path().apply {
    moveTo(x + r, y + .6f)
    cubicTo(x + r + .8f, y + r * .54f, x + r * .53f, y + r + .5f, x - .3f, y + r)
    cubicTo(x - r * .59f, y + r + .8f, x - r - .6f, y + r * .5f, x - r, y - .2f)
    cubicTo(x - r + .4f, y - r * .59f, x - r * .5f, y - r - .7f, x + .4f, y - r)
    cubicTo(x + r * .57f, y - r + .5f, x + r - .6f, y - r * .51f, x + r, y + .6f)
    close()
}

/**
 * Pages 0 to 3 have their own layouts. Every other value, including negatives, gets the last
 * layout.
 */
private fun pencilScene(page: Int): List<ScenePencilStroke> {
    val p = ScenePencil()
    when (page) {
        0 -> {
            p.phone(142f, 30f, 114f, 0f)
            p.video(35f, 82f, 77f, 54f, .04f)
            p.arrow(Path().apply { moveTo(79f, 153f); cubicTo(75f, 183f, 103f, 205f, 130f, 201f) }, Offset(130f, 201f), -.15f, .55f, .82f, true)
            p.check(253f, 225f, 18f, .79f)
        }
        1 -> {
            p.phone(29f, 103f, 76f, 0f, .75f); p.phone(142f, 27f, 76f, .06f, 1f); p.phone(254f, 126f, 76f, .12f, .48f)
            p.arrow(Path().apply { moveTo(107f, 128f); quadraticTo(111f, 96f, 135f, 91f) }, Offset(135f, 91f), -.24f, .58f, .73f, true)
            p.arrow(Path().apply { moveTo(226f, 94f); quadraticTo(265f, 89f, 280f, 116f) }, Offset(280f, 116f), 1.06f, .66f, .81f, true)
            p.arrow(Path().apply { moveTo(246f, 243f); quadraticTo(174f, 285f, 113f, 239f) }, Offset(113f, 239f), -2.52f, .74f, .91f, true)
            p.contour(pencilBox(117f, 99f, 7f, 7f, 1.4f), .87f, .94f, 1.1f)
            p.contour(pencilBox(246f, 95f, 7f, 7f, 1.4f), .90f, .97f, 1.1f)
        }
        2 -> {
            val outer = pencilCircle(177f, 135f, 76f); val inner = pencilCircle(177f, 135f, 23f)
            // EvenOdd makes the area inside inner count as outside, so ring covers only the band
            // between radius 23 and 76.
            val ring = Path().apply { fillType = PathFillType.EvenOdd; addPath(outer); addPath(inner) }
            p.contour(outer, 0f, .28f, 2.0f); p.contour(pencilCircle(177f, 135f, 62f), .14f, .36f, .9f, .55f)
            p.contour(pencilCircle(177f, 135f, 48f), .20f, .42f, .85f, .45f); p.contour(inner, .29f, .45f, 1.7f)
            p.contour(pencilCircle(177f, 135f, 4f), .40f, .46f, 1.5f)
            p.hatch(101f, 59f, 152f, 152f, ring, .43f, .72f)
            p.line(Path().apply { moveTo(272f, 108f); quadraticTo(273f, 86f, 273f, 64f); lineTo(299f, 58f); lineTo(298f, 99f) }, .58f, .75f, 2.0f)
            p.contour(pencilCircle(266f, 111f, 6f), .73f, .8f, 1.6f); p.contour(pencilCircle(292f, 102f, 6f), .77f, .84f, 1.6f)
            // Draws twenty-five bars 6.9 units apart, from x 96 to 261.6, centred on y 246. Their
            // height follows a sine between 5 and 28; for example, i = 0 gives 16.5. Their timing
            // fractions step by .006 per bar, and opacity cycles through .50, .65 and .80.
            repeat(25) { i -> val h = 5f + 23f * (.5f + .5f * sin(i * .76f)); p.segment(96f + i * 6.9f, 246f - h / 2f, 96f + i * 6.9f + .5f, 246f + h / 2f, .76f + i * .006f, .79f + i * .006f, 1.5f, .50f + i % 3 * .15f) }
        }
        3 -> {
            p.contour(pencilBox(70f, 55f, 176f, 174f, 9f), 0f, .24f, opacity = .35f)
            p.contour(pencilBox(88f, 72f, 181f, 177f, 9f), .07f, .31f, paper = true)
            p.video(101f, 86f, 153f, 91f, .25f, .80f)
            p.segment(105f, 196f, 197f, 195.4f, .60f, .70f, 1.7f); p.segment(105f, 209f, 163f, 209.7f, .64f, .74f, 1.25f, .45f)
            // Places three dots at y 196, 204 and 212, each timed .03 later than the one before.
            repeat(3) { i -> val y = 196f + i * 8f; p.contour(pencilCircle(246f, y, 1.4f), .67f + i * .03f, .73f + i * .03f, 1.55f) }
            p.arrow(Path().apply { moveTo(314f, 146f); quadraticTo(314f, 181f, 275f, 199f) }, Offset(275f, 199f), 2.72f, .74f, .89f, true)
            p.check(87f, 231f, 17f, .79f)
        }
        else -> {
            p.phone(48f, 78f, 88f, 0f, 1f)
            p.contour(pencilBox(236f, 54f, 77f, 171f, 8f), .12f, .38f, 1.7f)
            // Draws three rows 44 units apart, at y 73, 117 and 161. Each row is a box, a dot and
            // two short lines, with every timing value shifted by .07 per row.
            repeat(3) { i -> val y = 73f + i * 44f; p.contour(pencilBox(246f, y, 56f, 32f, 4f), .30f + i * .07f, .45f + i * .07f, 1.25f, .75f); p.contour(pencilCircle(255f, y + 16f, 2.3f), .43f + i * .07f, .48f + i * .07f, 1.3f); p.segment(266f, y + 13f, 291f, y + 12.7f, .46f + i * .07f, .51f + i * .07f, 1.1f, .60f); p.segment(266f, y + 20f, 286f, y + 20.4f, .49f + i * .07f, .54f + i * .07f, 1.0f, .38f) }
            p.arrow(Path().apply { moveTo(151f, 127f); quadraticTo(183f, 99f, 222f, 123f) }, Offset(222f, 123f), .56f, .66f, .82f, true)
            p.arrow(Path().apply { moveTo(222f, 174f); quadraticTo(187f, 197f, 151f, 175f) }, Offset(151f, 175f), -2.6f, .77f, .91f, true)
            p.check(130f, 239f, 15f, .79f)
        }
    }
    // The caller paints this list in order, so later entries land on top of earlier ones.
    return p.strokes
}
