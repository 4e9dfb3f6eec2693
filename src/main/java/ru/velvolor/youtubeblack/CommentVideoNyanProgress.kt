/*
 * Draws a 46 dp progress bar in which a pixel-art cat flies along a rounded track, trailing
 * six-colour stripes past three sparkles. CommentVideoNyanProgress normalizes the progress, sets
 * the accessibility semantics and decides on each composition whether to animate.
 * AnimatedCommentVideoNyan supplies a looping 4-second phase and a smoothed position, while the
 * static path passes phase 0. Both hand lambdas to CommentVideoNyanCanvas, which turns them into
 * pixel-snapped geometry for the track, the trail, drawSparkle and drawFlyingPixelCat. A null
 * progress switches the canvas to a looping mode where the cat crosses the full width.
 */
package ru.velvolor.youtubeblack

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Trail colours from top to bottom; each entry becomes one unit-tall row of every stripe, so the
 * trail is six units high.
 */
private val nyanRainbow = listOf(
    Color(0xFFFF655D),
    Color(0xFFFFAA56),
    Color(0xFFFFD85A),
    Color(0xFF79D780),
    Color(0xFF66C9EC),
    Color(0xFFB798EB)
)

@Composable
fun CommentVideoNyanProgress(progress: Float?, modifier: Modifier = Modifier, motionEnabled: Boolean = true) {
    // Null, NaN and infinite inputs all become null, which means indeterminate; finite values are
    // clamped, so 1.3 draws as 1 and -0.2 draws as 0.
    val normalizedProgress = progress?.takeIf { it.isFinite() }?.coerceIn(0f, 1f)
    val shouldAnimate = rememberPencilMotionEnabled() && motionEnabled
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycleState = lifecycleOwner.lifecycle.currentStateFlow.collectAsState()
    val view = LocalView.current
    // This starts false and is set only after layout, so the first frame always uses the static
    // canvas; the animated branch takes over on the recomposition that follows.
    var isVisible by remember { mutableStateOf(false) }
    val semanticsModifier = modifier
        .fillMaxWidth()
        .height(46.dp)
        .onGloballyPositioned { coordinates ->
            val bounds = coordinates.boundsInWindow()
            // The bar counts as visible only while it is attached, has a non-zero window size and
            // its hosting view is shown, so a collapsed or detached bar stops the infinite
            // transition.
            isVisible = coordinates.isAttached &&
                bounds.width > 0f &&
                bounds.height > 0f &&
                view.isShown
        }
        .semantics {
            contentDescription = "Ход создания видео"
            // The percent is rounded, so 0.426 reads as 43%; without progress a fixed in-progress
            // text is used instead.
            stateDescription = normalizedProgress?.let { "${(it * 100f).roundToInt()}%" } ?: "В процессе"
            progressBarRangeInfo = if (normalizedProgress != null) {
                ProgressBarRangeInfo(normalizedProgress, 0f..1f)
            } else {
                ProgressBarRangeInfo.Indeterminate
            }
        }

    // Animate only while the bar is actually on screen and the lifecycle is resumed
    if (shouldAnimate && isVisible && lifecycleState.value.isAtLeast(Lifecycle.State.RESUMED)) {
        // Leaving this branch removes the animated composable from composition, so its flight
        // phase starts again from 0 when it returns.
        AnimatedCommentVideoNyan(progress = normalizedProgress, modifier = semanticsModifier)
        return
    }

    // Phase 0 freezes the sprite pose and, when progress is unknown, leaves the cat 35% of the way
    // along its loop.
    CommentVideoNyanCanvas(
        progressProvider = { normalizedProgress },
        flightPhaseProvider = { 0f },
        modifier = semanticsModifier
    )
}

@Composable
private fun AnimatedCommentVideoNyan(progress: Float?, modifier: Modifier) {
    val infiniteTransition = rememberInfiniteTransition(label = "comment-video-nyan")
    // The phase runs from 0 to 1 over 4 s and then jumps back to 0, which gives the canvas 48
    // poses per loop.
    val phase = infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 4_000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "comment-video-nyan-flight"
    )
    // Position changes are eased over 240 ms; with null progress the target is 0, but the provider
    // below still reports null, so the canvas stays indeterminate.
    val progressState = animateFloatAsState(
        targetValue = progress ?: 0f,
        animationSpec = tween(durationMillis = 240, easing = LinearEasing),
        label = "comment-video-nyan-position"
    )
    // Values are passed as lambdas and read inside the Canvas draw block, so each animation frame
    // triggers only a redraw, not a recomposition.
    CommentVideoNyanCanvas(
        progressProvider = { if (progress == null) null else progressState.value },
        flightPhaseProvider = { phase.value },
        modifier = modifier
    )
}

@Composable
private fun CommentVideoNyanCanvas(
    progressProvider: () -> Float?,
    flightPhaseProvider: () -> Float,
    modifier: Modifier
) {
    val colorScheme = MaterialTheme.colorScheme
    val trackColor = colorScheme.surfaceContainerHighest.copy(alpha = 0.65f)
    val starColor = colorScheme.onSurfaceVariant.copy(alpha = 0.28f)

    Canvas(modifier = modifier) {
        if (size.width <= 0f || size.height <= 0f) return@Canvas

        // Pixel size snapped to whole pixels so the sprite stays crisp
        val unit = min(
            2.dp.toPx(),
            min(size.width / 28f, size.height / 20f)
        ).toInt().coerceAtLeast(1)
        // unit is the largest whole pixel count, at most 2 dp, at which the 28x20-unit sprite grid
        // still fits. For example, at density 3 on a 1080x138 px canvas, min(6, 38.6, 6.9) gives 6
        // px; a tiny canvas still gets at least 1.
        val unitSize = unit.toFloat()
        val flightPhase = flightPhaseProvider().coerceIn(0f, 1f)
        val progressValue = progressProvider()
        // pose runs from 0 to 48. jiggle flips every 8 poses, while the bob and the stripe wave
        // flip every 3 poses and the wing pose every 2.
        val pose = (flightPhase * 48f).toInt()
        // The track is inset one unit on each side and is 8 units tall, centred vertically and
        // rounded to whole pixels.
        val trackWidth = (size.width - unitSize * 2f).coerceAtLeast(0f)
        val trackHeight = unitSize * 8f
        val trackTop = ((size.height - trackHeight) / 2f).roundToInt().toFloat()
        val corner = CornerRadius(unitSize * 2f)
        val jiggle = pose / 8 % 2

        drawRoundRect(
            color = trackColor,
            topLeft = Offset(unitSize, trackTop),
            size = Size(trackWidth, trackHeight),
            cornerRadius = corner
        )
        // The middle sparkle is out of phase with the outer two, so they dim alternately.
        drawSparkle(starColor, unitSize, 0.12f, 0.17f, jiggle == 0)
        drawSparkle(starColor, unitSize, 0.51f, 0.85f, jiggle != 0)
        drawSparkle(starColor, unitSize, 0.87f, 0.17f, jiggle == 0)

        val catWidth = unitSize * 28f
        // Without a known progress the cat loops across the whole width
        val catX = if (progressValue == null) {
            // The travel runs from fully off the left edge to fully off the right. For example, a
            // 1080 px width and a 6 px unit give catWidth 168 and travel 1416, so at phase 0 catX
            // = -168 + 0.35*1416 ≈ 328.
            val travel = size.width + catWidth * 2f
            -catWidth + ((flightPhase + 0.35f) % 1f * travel)
        } else {
            // Known progress maps 0 to the left edge and 1 to the cat's right side sitting flush
            // with the canvas edge.
            progressValue * (size.width - catWidth).coerceAtLeast(0f)
        }
        // This centres the 18-unit-tall sprite and lifts it by one unit on alternating 3-pose
        // steps.
        val catY = ((size.height - unitSize * 18f) / 2f -
            (if (pose / 3 % 2 == 0) 0f else unitSize)).roundToInt().toFloat()
        // In looping mode the trail ends 8 units into the sprite; otherwise it ends at the
        // progress fraction of the track, so at progress 0 it equals the track start and no stripe
        // is drawn.
        val visibleEnd = if (progressValue == null) {
            catX + unitSize * 8f
        } else {
            progressValue * trackWidth + unitSize
        }
        // Looping mode keeps the trail to at most 36% of the track or 58 units, whichever is
        // shorter; known progress fills from the track start.
        val flightStart = if (progressValue == null) {
            visibleEnd - min(0.36f * trackWidth, unitSize * 58f)
        } else {
            unitSize
        }
        val stripeWidth = unitSize * 3f
        // Snapping down to a multiple of the 3-unit stripe width keeps stripe boundaries fixed on
        // the canvas as the cat moves, so the wave does not slide along with it.
        val stripeX = floor(flightStart / stripeWidth) * stripeWidth
        val stripeY = (trackTop + unitSize / 2f).roundToInt().toFloat()

        val trackPath = Path().apply {
            addRoundRect(
                RoundRect(
                    left = unitSize,
                    top = trackTop,
                    right = unitSize + trackWidth,
                    bottom = trackTop + trackHeight,
                    cornerRadius = corner
                )
            )
        }

        // Rainbow trail, drawn in stripes that alternate their vertical offset
        clipPath(path = trackPath, clipOp = ClipOp.Intersect) {
            // The start is held at the track's left inset. The loop stops at the trail end or the
            // canvas edge, and the last stripe is cut to fit.
            var stripeStart = stripeX.coerceAtLeast(unitSize)
            while (stripeStart < visibleEnd && stripeStart < size.width) {
                val stripeEnd = min(stripeStart + stripeWidth, visibleEnd)
                // Neighbouring stripes sit one unit apart vertically, and adding pose/3 swaps them
                // every 3 poses. Six rows plus the one-unit shift, starting half a unit below the
                // top, fit inside the 8-unit track.
                val rowShift = if ((floor(stripeStart / stripeWidth).toInt() + pose / 3) % 2 == 0) {
                    0f
                } else {
                    unitSize
                }
                nyanRainbow.forEachIndexed { rowIndex, color ->
                    if (stripeEnd > stripeStart) {
                        drawRect(
                            color = color,
                            topLeft = Offset(stripeStart, stripeY + rowIndex * unitSize + rowShift),
                            size = Size(stripeEnd - stripeStart, unitSize)
                        )
                    }
                }
                stripeStart += stripeWidth
            }
        }

        // Clipping to the canvas stops a partly off-screen cat in looping mode from drawing past
        // the bar's bounds.
        clipRect(left = 0f, top = 0f, right = size.width, bottom = size.height) {
            // Rounding catX keeps every sprite cell aligned to whole pixels.
            drawFlyingPixelCat(catX.roundToInt().toFloat(), catY, unitSize, pose / 2 % 2)
        }
    }
}

private fun DrawScope.drawSparkle(
    color: Color,
    unitSize: Float,
    xRatio: Float,
    yRatio: Float,
    isVisible: Boolean
) {
    // A hidden sparkle is not removed; it is dimmed to 55% of the star colour's alpha.
    val alphaRatio = if (isVisible) 1f else 0.55f
    val knownStar = color

    // The two bars form a 3x3-unit plus whose centre cell starts at (centerX, centerY).
    val centerX = (size.width * xRatio).roundToInt().toFloat()
    val centerY = (size.height * yRatio).roundToInt().toFloat()
    drawRect(
        color = knownStar.copy(alpha = knownStar.alpha * alphaRatio),
        topLeft = Offset(centerX, centerY - unitSize),
        size = Size(unitSize, unitSize * 3f)
    )
    drawRect(
        color = knownStar.copy(alpha = knownStar.alpha * alphaRatio),
        topLeft = Offset(centerX - unitSize, centerY),
        size = Size(unitSize * 3f, unitSize)
    )
}

private fun DrawScope.drawFlyingPixelCat(left: Float, top: Float, unitSize: Float, wingState: Int) {
    val outline = Color(0xFF25232C)
    val tabby = Color(0xFFBCC4CE)
    val shadow = Color(0xFFD9DFE6)
    val body = Color(0xFFE8B989)
    val highlight = Color(0xFFFFB1CF)
    val star = Color(0xFFCB4D83)

    // Maps a sprite-grid cell, measured in units, to a rectangle offset from left and top; later
    // calls paint over earlier ones.
    fun pixel(x: Int, y: Int, width: Int = 1, height: Int = 1, color: Color) {
        drawRect(
            color = color,
            topLeft = Offset(left + x * unitSize, top + y * unitSize),
            size = Size(width * unitSize, height * unitSize)
        )
    }

    // These four rects move down one unit when wingState is 1.
    pixel(0, 8 + wingState, 3, 3, outline)
    pixel(2, 10 + wingState, 5, 3, outline)
    pixel(1, 9 + wingState, 2, 1, tabby)
    pixel(3, 11 + wingState, 4, 1, tabby)

    // wingState moves the outer pairs one unit right and the middle pair one unit left,
    // alternating between two poses.
    pixel(7 + wingState, 13, 3, 4, outline)
    pixel(8 + wingState, 14, 1, 2, tabby)
    pixel(13 - wingState, 14, 3, 4, outline)
    pixel(14 - wingState, 15, 1, 2, tabby)
    pixel(20 + wingState, 13, 3, 4, outline)
    pixel(21 + wingState, 14, 1, 2, tabby)

    // This block is drawn after the left groups so it covers their overlapping cells; the outline
    // is painted first, then the fills one unit inside it.
    pixel(6, 2, 11, 13, outline)
    pixel(5, 3, 13, 11, outline)
    pixel(6, 3, 11, 11, body)
    pixel(8, 4, 7, 9, highlight)
    pixel(7, 5, 9, 7, highlight)
    pixel(8, 6, color = star)
    pixel(12, 5, color = star)
    pixel(14, 8, color = star)
    pixel(10, 10, color = star)
    pixel(14, 11, color = star)
    pixel(8, 12, color = star)

    // This block spans columns 17 to 27 and is drawn last, so it overlaps the right edge of the
    // middle block.
    pixel(17, 3, 3, 5, outline)
    pixel(24, 3, 3, 5, outline)
    pixel(17, 6, 10, 8, outline)
    pixel(18, 5, 8, 10, outline)
    pixel(18, 7, 8, 6, tabby)
    pixel(19, 6, 6, 8, tabby)
    pixel(18, 4, 1, 3, shadow)
    pixel(25, 4, 1, 3, shadow)
    pixel(19, 7, 5, 1, shadow)
    pixel(20, 9, color = outline)
    pixel(24, 9, color = outline)
    pixel(18, 11, color = star)
    pixel(25, 11, color = star)
    pixel(22, 11, color = outline)
    pixel(21, 12, color = outline)
    pixel(23, 12, color = outline)
    pixel(16, 10, color = tabby)
    pixel(27, 10, color = tabby)
}
