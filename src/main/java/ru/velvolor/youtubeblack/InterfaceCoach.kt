/*
 * Runs a step-by-step tour that dims the screen, cuts a hand-drawn hole around one marked element
 * and shows an explanatory card with a sketched arrow pointing at it. Elements take part through
 * coachAnchor, which writes their root-relative bounds into the shared CoachAnchors map under a
 * string id. InterfaceCoach reads that map to decide which steps exist and where to draw them. The
 * current step id is kept in saveable state and moves forward in a fixed order, skipping ids whose
 * element is missing or off screen. Completion flags are written to a private SharedPreferences
 * file before onClose is called.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/** Реестр якорей подсказок; по умолчанию null. */
internal val LocalCoachAnchors = staticCompositionLocalOf<CoachAnchors?> { null }

/** Помечает элемент как точку подсказки. */
internal fun Modifier.coachAnchor(id: String): Modifier = composed {
    // When no registry is provided, this is null and every position report from this modifier is
    // dropped.
    val anchors = LocalCoachAnchors.current
    // A fresh object per modifier instance, stored alongside the rect so the disposal code can
    // tell whether the entry under `id` still belongs to this element.
    val token = remember { Any() }
    // Removes the entry, unless a newer element wrote it, when this element leaves composition or
    // when `anchors` or `id` changes.
    DisposableEffect(anchors, id) { CoachAnchorDisposable(anchors, id, token) }
    // Runs after every layout or position change, so the stored rect follows scrolling. Two
    // elements using the same id overwrite each other, and the last one reported wins.
    onGloballyPositioned { coords ->
        anchors?.entries?.set(id, CoachAnchors.Anchor(token, coords.boundsInRoot()))
    }
}

/**
 * Builds a closed rounded rectangle whose edges and corners are bent outward and inward by
 * fractions of `wobble`, so the outline looks sketched by hand. Passing wobble 0 gives a plain
 * rounded rectangle.
 */
private fun pencilFrame(rect: Rect, radius: Float, wobble: Float): Path {
    // Caps the corner radius at half the shorter side so the corner curves never overlap. For
    // example, a 40×30 rect with radius 20 gets r = 15.
    val r = minOf(radius, minOf(rect.width, rect.height) / 2f)
    return Path().apply {
        val l = rect.left; val t = rect.top; val ri = rect.right; val b = rect.bottom
        moveTo(l + r, t + wobble * 0.4f)
        cubicTo(l + rect.width * 0.37f, t - wobble * 0.7f, ri - r * 1.4f, t + wobble, ri - r, t)
        quadraticTo(ri + wobble * 0.3f, t - wobble * 0.3f, ri - wobble * 0.2f, t + r)
        cubicTo(ri + wobble * 0.4f, t + rect.height * 0.4f, ri - wobble * 0.5f, b - r * 1.4f, ri, b - r)
        quadraticTo(ri + wobble * 0.2f, b + wobble * 0.3f, ri - r, b - wobble * 0.2f)
        cubicTo(l + rect.width * 0.62f, b + wobble * 0.7f, l + r * 1.6f, b - wobble * 0.6f, l + r, b)
        quadraticTo(l - wobble * 0.4f, b + wobble * 0.3f, l + wobble * 0.2f, b - r)
        cubicTo(l - wobble * 0.5f, t + rect.height * 0.61f, l + wobble * 0.4f, t + r * 1.3f, l, t + r)
        quadraticTo(l - wobble * 0.3f, t - wobble * 0.2f, l + r, t + wobble * 0.4f)
    }
}

@Composable
internal fun InterfaceCoach(anchors: CoachAnchors, menuOnly: Boolean, onClose: () -> Unit) {
    val context = LocalContext.current
    // Holds the "completed" and "menu_done" flags; this composable only writes them.
    val prefs = remember { context.getSharedPreferences("interface-coach", Context.MODE_PRIVATE) }
    val haptics = rememberUiHaptics()
    val density = LocalDensity.current
    val pencilMotionEnabled = rememberPencilMotionEnabled()
    // Saved across recreation, so a rotation resumes at the same step. A menu-only tour starts at
    // the card step.
    var state by rememberSaveable { mutableStateOf(if (menuOnly) "menu" else "url") }
    // Fixed step order. Comparing indexes here, not positions in `steps`, lets a saved id still
    // pick the right step after other steps have vanished.
    val order = listOf("url", "menu", "nav_Music", "nav_Favorites", "nav_Settings")
    // Every exit marks the tour completed. Only a full exit (back or skip) also marks the card
    // menu as seen, which finishing normally sets separately in advance.
    fun finish(full: Boolean) { prefs.edit().putBoolean("completed", true).apply(); if (full) prefs.edit().putBoolean("menu_done", true).apply(); onClose() }
    // Back counts as skipping the whole tour, not as going one step back.
    BackHandler { finish(true) }
    PencilTheme { palette ->
        // Пустой обработчик перекрывает касания к экрану под подсказками
        BoxWithConstraints(Modifier.fillMaxSize().pointerInput(Unit) {}.semantics { paneTitle = "Подсказки по интерфейсу" }) {
            val viewportW = constraints.maxWidth.toFloat()
            val viewportH = constraints.maxHeight.toFloat()
            val cardMarginPx = with(density) { 20.dp.toPx() }
            // Picks the highest "card_" anchor that is wider than 8px and sits fully inside the
            // viewport with 20dp margins at top and bottom. If none qualifies, the card step is
            // omitted.
            val thumbRect = anchors.entries.filterKeys { it.startsWith("card_") }.values
                .map { it.rect }
                .filter { it.width > 8f && it.top > cardMarginPx && it.bottom < viewportH - cardMarginPx }
                .minByOrNull { it.top }
            // Each step is added only if its anchor is present and on screen, so the list can be
            // shorter than `order`. With menuOnly it holds at most the card step.
            val steps = buildList {
                if (!menuOnly) anchorRect(anchors, viewportH, "url")?.let { add(CoachStep("url", "Начните со ссылки", "Вставьте ссылку YouTube. Кнопка рядом — выбор качества и скачивание.", it)) }
                if (thumbRect != null) add(CoachStep("menu", "Возможности карточки", "Поделиться, субтитры и удаление — здесь. Удерживайте карточку для выбора нескольких файлов.", thumbRect))
                if (!menuOnly) {
                    anchorRect(anchors, viewportH, "nav_Music")?.let { add(CoachStep("nav_Music", "Ваша музыка", "Все аудиофайлы — здесь. Музыка играет и в фоне.", it)) }
                    anchorRect(anchors, viewportH, "nav_Favorites")?.let { add(CoachStep("nav_Favorites", "Любимое — рядом", "Отмечайте видео и треки звездой, чтобы сохранить их здесь.", it)) }
                    anchorRect(anchors, viewportH, "nav_Settings")?.let { add(CoachStep("nav_Settings", "Всё под вашим контролем", "Тема, раздача и вход через Telegram — здесь. Подсказки можно повторить.", it)) }
                }
            }
            // Resumes at the saved id or the next step that exists. For example, with state "menu"
            // and no card on screen, "url" (index 0) is skipped and "nav_Music" (index 2 ≥ 1) is
            // chosen. An unknown id gives index -1, which selects the first step.
            val step = steps.firstOrNull { order.indexOf(it.id) >= order.indexOf(state) }
            // Keyed on the null check, so onClose fires once when no step is left. The next line
            // then skips drawing anything.
            LaunchedEffect(step == null) { if (step == null) onClose() }
            val current = step ?: return@BoxWithConstraints
            val next = steps.getOrNull(steps.indexOf(current) + 1)
            // Reaching the card step marks the menu as seen even when later steps remain. On the
            // last step it finishes without the full flag.
            val advance: () -> Unit = {
                haptics.selection()
                if (current.id == "menu") prefs.edit().putBoolean("menu_done", true).apply()
                if (next == null) finish(false) else state = next.id
            }
            val pad = with(density) { 6.dp.toPx() }
            // Pads the target by 6dp and then clamps each edge 3dp inside the viewport, so the
            // cut-out and its stroke stay visible for elements touching the screen edge.
            val raw = current.rect.inflate(pad)
            val inset = with(density) { 3.dp.toPx() }
            val rect = Rect(raw.left.coerceAtLeast(inset), raw.top.coerceAtLeast(inset), raw.right.coerceAtMost(viewportW - inset), raw.bottom.coerceAtMost(viewportH - inset))
            val topSafe = WindowInsets.safeDrawing.getTop(density) + cardMarginPx
            val bottomSafe = WindowInsets.safeDrawing.getBottom(density) + cardMarginPx
            val gap = with(density) { 48.dp.toPx() }
            val spaceAbove = rect.top - topSafe - gap
            val spaceBelow = viewportH - bottomSafe - rect.bottom - gap
            // The card goes on whichever side has more room after the 48dp gap and system insets.
            // For example, in a 2000px viewport with topSafe 100, bottomSafe 80 and a target at
            // 1800–1900, above = 1652 versus below = −28, so the card goes above.
            val above = spaceAbove >= spaceBelow
            val maxCardH = max(1f, viewportH - topSafe - bottomSafe)
            val largeFont = density.fontScale > 1.3f
            val initialCardH = with(density) { (if (largeFont) 180.dp else 128.dp).toPx() }
            // Never below the starting height (128dp, or 180dp for large fonts) even if the chosen
            // side is smaller, but never above the whole safe height.
            val availCardH = max(initialCardH, if (above) spaceAbove else spaceBelow).coerceAtMost(maxCardH)
            // Starts as an estimate of at most 220dp and is replaced by the measured height from
            // onSizeChanged. Keyed on the step, so each step re-estimates before it is measured.
            val cardH = remember(current.id) { mutableIntStateOf(minOf(with(density) { 220.dp.roundToPx() }, availCardH.roundToInt())) }
            val cardW = min(viewportW - cardMarginPx * 2f, with(density) { 400.dp.toPx() })
            val cardX = (viewportW - cardW) / 2f
            // Places the card a gap away from the target and clamps it into the safe area. The
            // max() keeps the range valid when the card is taller than the space left, since
            // coerceIn rejects a minimum above the maximum. Continuing the example above: a 300px
            // card gives 1800 − 300 − 48 = 1452.
            val cardY = (if (above) rect.top - cardH.intValue - gap else rect.bottom + gap).coerceIn(topSafe, max(topSafe, viewportH - bottomSafe - cardH.intValue))
            val reveal = remember(current.id) { Animatable(if (pencilMotionEnabled) 0f else 1f) }
            // Animates 0 to 1 over 600ms. With motion disabled it jumps straight to 1, so the
            // frame and arrow appear complete at once.
            LaunchedEffect(current.id, pencilMotionEnabled) { if (pencilMotionEnabled) reveal.animateTo(1f, tween(600)) else reveal.snapTo(1f) }
            // The offscreen layer keeps the Clear blend below inside this layer, so the hole shows
            // the UI underneath instead of wiping the window.
            Canvas(Modifier.fillMaxSize().graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }) {
                drawRect(Color.Black.copy(alpha = 0.72f))
                val path = pencilFrame(rect, 20.dp.toPx(), 1.2.dp.toPx())
                // Punches the target shape out of the 72% black dim.
                drawPath(path, Color.Transparent, blendMode = BlendMode.Clear)
                val ink = Color(0xFFF2F2F2)
                val measure = PathMeasure().apply { setPath(path, true) }
                // The frame finishes at reveal 0.6, which is 360ms into the 600ms animation. For
                // example, at reveal 0.3 half its length is drawn.
                val progress = measure.length * (reveal.value / 0.6f).coerceIn(0f, 1f)
                val drawn = Path()
                measure.getSegment(0f, progress, drawn, true)
                drawPath(drawn, ink.copy(alpha = 0.95f), style = Stroke(1.45.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
                val topRight = 1.2.dp.toPx()
                val topUp = -0.7.dp.toPx()
                // A faint dashed copy shifted up and to the right gives the doubled pencil-line
                // look. It is drawn from the same partial path, so it reveals in step with the
                // main stroke.
                translate(topRight, topUp) { drawPath(drawn, ink.copy(alpha = 0.38f), style = Stroke(0.65.dp.toPx(), cap = StrokeCap.Round, pathEffect = PathEffect.dashPathEffect(floatArrayOf(10.dp.toPx(), 4.dp.toPx(), 5.dp.toPx(), 6.dp.toPx())))) }

                // Стрелка от карточки к подсвеченной области
                val centerX = rect.center.x
                val halfW = viewportW / 2f
                // The arrow leaves the card edge facing the target, 8dp out, from a point
                // off-centre away from the target's side: 36% of the width when the target is on
                // the right half, 64% when it is on the left. It ends 9dp short of the highlighted
                // edge.
                val start = Offset(
                    cardX + (if (centerX > halfW) 0.36f else 0.64f) * cardW,
                    if (above) cardY + cardH.intValue + 8.dp.toPx() else cardY - 8.dp.toPx()
                )
                val end = Offset(centerX, if (above) rect.top - 9.dp.toPx() else rect.bottom + 9.dp.toPx())
                // Bends the curve's second control point 46dp toward the screen centre side so the
                // arrow arcs instead of running straight.
                val dir = if (centerX > halfW) -1f else 1f
                val control = Offset((start.x + end.x) / 2f + 46.dp.toPx() * dir, (start.y + end.y) / 2f)
                val arrow = Path().apply {
                    moveTo(start.x, start.y)
                    cubicTo(start.x + dir * 18.dp.toPx(), start.y + (end.y - start.y) * 0.2f, control.x, control.y, end.x, end.y)
                }
                val arrowMeasure = PathMeasure().apply { setPath(arrow, false) }
                // The arrow starts at reveal 0.2 (120ms) and completes at 1. For example, at 0.6
                // half of it is drawn.
                val arrowProgress = ((reveal.value - 0.2f) / 0.8f).coerceIn(0f, 1f)
                val arrowDrawn = Path()
                arrowMeasure.getSegment(0f, arrowMeasure.length * arrowProgress, arrowDrawn, true)
                drawPath(arrowDrawn, ink, style = Stroke(1.8.dp.toPx(), cap = StrokeCap.Round, pathEffect = PathEffect.dashPathEffect(floatArrayOf(7.dp.toPx(), 5.dp.toPx(), 4.dp.toPx(), 6.dp.toPx()))))
                translate(0.9.dp.toPx(), 0.6.dp.toPx()) { drawPath(arrowDrawn, ink.copy(alpha = 0.35f), style = Stroke(0.6.dp.toPx(), cap = StrokeCap.Round, pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 7.dp.toPx())))) }
                // The head appears only once the shaft has nearly reached the end. Its direction
                // comes from the control point to the end, which is the cubic's tangent at its
                // endpoint. The two unequal wing angles and lengths keep it looking hand-drawn.
                if (arrowProgress > 0.94f) {
                    val angle = atan2(end.y - control.y, end.x - control.x)
                    val head = Path().apply {
                        moveTo(end.x - cos(angle - 0.52f) * 11.dp.toPx(), end.y - sin(angle - 0.52f) * 11.dp.toPx())
                        lineTo(end.x, end.y)
                        lineTo(end.x - cos(angle + 0.61f) * 13.dp.toPx(), end.y - sin(angle + 0.61f) * 13.dp.toPx())
                    }
                    drawPath(head, ink, style = Stroke(1.8.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
                }
            }
            // An invisible tap target exactly over the cut-out that advances the tour and is
            // exposed to accessibility as a button labelled with the step title. The gesture
            // detector restarts per step id.
            Box(Modifier.offset { IntOffset(rect.left.roundToInt(), rect.top.roundToInt()) }.size(with(density) { (rect.right - rect.left).toDp() }, with(density) { (rect.bottom - rect.top).toDp() }).pointerInput(current.id) { detectTapGestures { advance() } }.semantics { contentDescription = current.title; role = Role.Button; onClick(label = if (next == null) "Понятно" else "Далее") { advance(); true } })
            // The measured height is fed back into cardH, so placement uses the real size on the
            // next composition. The polite live region announces new step text.
            Surface(
                Modifier.offset { IntOffset(cardX.roundToInt(), cardY.roundToInt()) }.width(with(density) { cardW.toDp() }).heightIn(max = with(density) { availCardH.toDp() }).onSizeChanged { cardH.intValue = it.height }.semantics { liveRegion = LiveRegionMode.Polite }.drawWithCache {
                    val frameInset = 1.5.dp.toPx()
                    val frame = pencilFrame(Rect(frameInset, frameInset, size.width - frameInset, size.height - frameInset), 11.dp.toPx(), 0.7.dp.toPx())
                    onDrawWithContent {
                        drawContent()
                        drawPath(frame, palette.ink.copy(alpha = 0.35f), style = Stroke(0.8.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
                    }
                },
                RoundedCornerShape(12.dp), color = palette.paper, shadowElevation = 4.dp
            ) {
                Column(Modifier.padding(18.dp)) {
                    // Weight without fill lets the text shrink and scroll when the card hits its
                    // height cap, while the buttons below stay visible.
                    Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
                        AnimatedContent(current, transitionSpec = {
                            (fadeIn(tween(if (pencilMotionEnabled) 180 else 0)) + slideInVertically { if (pencilMotionEnabled) it / 12 else 0 }) togetherWith fadeOut(tween(if (pencilMotionEnabled) 100 else 0))
                        }, label = "coach text", contentKey = { it.id }) { shownStep ->
                            Column {
                                // Looks the number up from the content being shown, which may be
                                // an outgoing step. If it is no longer in the list, indexOfFirst
                                // gives −1 and the number falls back to 1.
                                val stepNumber = steps.indexOfFirst { it.id == shownStep.id }.coerceAtLeast(0) + 1
                                Text("$stepNumber / ${steps.size}", color = palette.muted, style = MaterialTheme.typography.labelMedium)
                                Spacer(Modifier.height(8.dp))
                                Text(shownStep.title, Modifier.semantics { heading() }, color = palette.ink, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                                Spacer(Modifier.height(8.dp))
                                Text(shownStep.text, color = palette.muted, style = MaterialTheme.typography.bodyMedium)
                            }
                        }
                        Spacer(Modifier.height(14.dp))
                    }
                    // At large font scales the buttons stack vertically and the main one spans the
                    // full width, so the labels are not squeezed side by side.
                    if (largeFont) {
                        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                            Button(advance, Modifier.fillMaxWidth().heightIn(min = 48.dp), shape = RoundedCornerShape(10.dp)) { Text(if (next == null) "Понятно" else "Далее") }
                            TextButton({ haptics.selection(); finish(true) }, Modifier.heightIn(min = 48.dp)) { Text("Пропустить", color = palette.muted) }
                        }
                    } else {
                        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                            TextButton({ haptics.selection(); finish(true) }, Modifier.heightIn(min = 48.dp), contentPadding = PaddingValues(4.dp, 0.dp)) { Text("Пропустить", color = palette.muted) }
                            Button(advance, Modifier.heightIn(min = 48.dp), shape = RoundedCornerShape(10.dp)) { Text(if (next == null) "Понятно" else "Далее") }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Accepts an anchor only if it is larger than 8px both ways and lies fully within the viewport
 * height. Horizontal position is not checked.
 */
private fun anchorRect(anchors: CoachAnchors, viewportH: Float, id: String): Rect? = anchors.entries[id]?.rect?.takeIf { it.width > 8f && it.height > 8f && it.top >= 0f && it.bottom <= viewportH }
