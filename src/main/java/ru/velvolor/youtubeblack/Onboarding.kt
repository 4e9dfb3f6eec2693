/*
 * Shows a full-screen onboarding dialog of five swipeable tip pages, tracked by one pager state.
 * The page, the dot-like stroke indicator and the bottom button label all come from that state, so
 * swiping, tapping the button and pressing back stay in step. Every exit goes through `close()`,
 * which saves a completion flag in the private "onboarding" preferences before calling `onClose`.
 * Back on a later page steps back one page instead of leaving. Page 1 also shows a seeding switch
 * that mirrors `AutoSeeder.state` and changes it through `rememberSeedToggle`.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import kotlin.math.abs
import kotlinx.coroutines.launch

/** One onboarding page: a two-line heading and its explanation. */
private class Tip(val title: String, val text: String)

/**
 * List order sets the page indices, and the pager's page count comes from `tips.size`. Index 1 is
 * special-cased below: it gets a wider artwork aspect ratio and the seeding switch. Reordering or
 * inserting tips moves both of these to a different tip.
 */
private val tips =
    listOf(
        Tip(
            "Любимые видео.\nВсегда с вами.",
            "Вставьте ссылку YouTube и выберите качество. Сохранённое видео можно смотреть без интернета.",
        ),
        Tip(
            "Как торрент.\nТолько для видео.",
            "Обменивайтесь видео частями, как в торрентах. Без обязательного сервера. Раздачу включаете вы.",
        ),
        Tip(
            "Музыка\nв вашем ритме.",
            "Скачивайте только аудио, слушайте в фоне и отмечайте любимые треки звездой.",
        ),
        Tip(
            "Один жест.\nБольше возможностей.",
            "В меню ⋮ — поделиться, субтитры и удаление. Удерживайте карточку, чтобы выбрать несколько файлов.",
        ),
        Tip(
            "Ваш сервер.\nПо желанию.",
            "Подключите свою библиотеку через Telegram. Загружайте нужные файлы на телефон, чтобы смотреть офлайн.",
        ),
    )

/**
 * `onClose` is called only after the completion flag has been written, so the caller can rely on
 * the flag being stored once it runs.
 */
@Composable
fun Onboarding(onClose: () -> Unit) {
    val context = LocalContext.current
    val haptics = rememberUiHaptics()
    val pagerState = rememberPagerState(pageCount = { tips.size })
    val scope = rememberCoroutineScope()
    /**
     * Collected as Compose state, so the switch and its error line recompose whenever `AutoSeeder`
     * publishes a new state.
     */
    val seedingState by AutoSeeder.state.collectAsState()
    val toggleSeeding = rememberSeedToggle()
    /**
     * The single exit path, used by the skip button, by back on the first page and by the last
     * page's button. `commit()` writes synchronously, so the flag is stored before `onClose()`
     * removes the dialog.
     */
    fun close() {
        haptics.confirm()
        context.getSharedPreferences("onboarding", Context.MODE_PRIVATE)
            .edit().putBoolean("completed", true).commit()
        onClose()
    }

    /**
     * `motionEnabled` is read once here and passed to the paging helpers, the parallax layer and
     * the label fade, so one setting turns off every animation on the screen.
     */
    PencilTheme { colors ->
        val motionEnabled = rememberPencilMotionEnabled()
        // Turning off the platform width and decor fitting lets the surface cover the whole
        // screen, edge to edge; `safeDrawingPadding` below keeps content clear of the bars. Back
        // is routed through `onDismissRequest`. On page 2, for example, back scrolls to page 1.
        // Only on page 0 does it close and mark onboarding as done. Outside clicks are disabled,
        // so they never dismiss the dialog.
        Dialog(
            onDismissRequest = {
                if (pagerState.currentPage > 0) scope.launch { pagerState.animateToPreviousPage(motionEnabled) }
                else close()
            },
            properties = DialogProperties(
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false,
            ),
        ) {
            val view = LocalView.current
            // The dialog's own window is reached through its `DialogWindowProvider` parent. If the
            // cast fails, the window is null and the side effect below does nothing.
            val activityWindow = (view.parent as? DialogWindowProvider)?.window
            // A paper colour with luminance below 0.5 counts as dark. Black paper (luminance 0)
            // gives `isDark = true`, so light-style bar icons are turned off and the icons draw
            // light on the dark surface.
            val isDark = colors.paper.luminance() < 0.5f
            // `SideEffect` runs after every successful composition, so the zero dim and the bar
            // icon styles are applied again if the theme colours change. Zero dim is used because
            // the surface already covers the whole screen.
            SideEffect {
                activityWindow?.let { window ->
                    window.setDimAmount(0f)
                    val controller = WindowCompat.getInsetsController(window, window.decorView)
                    controller.isAppearanceLightStatusBars = !isDark
                    controller.isAppearanceLightNavigationBars = !isDark
                }
            }
            Surface(
                Modifier
                    .fillMaxSize()
                    .semantics {
                        // The pane title lets accessibility services announce the dialog as a
                        // distinct screen when it appears.
                        paneTitle = "Знакомство с приложением"
                    },
                color = colors.paper,
            ) {
                Column(Modifier.fillMaxSize().safeDrawingPadding()) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 20.dp, vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The top bar holds the mark, the app name stretched by weight to push the
                        // button right, and a text button that skips the remaining tips.
                        PencilMark(Modifier.size(44.dp), colors.ink)
                        Text(
                            "YouTube Black",
                            Modifier.weight(1f).padding(start = 4.dp),
                            style = MaterialTheme.typography.titleSmall,
                        )
                        // Skipping uses the same `close()` path as finishing, so a skipped
                        // onboarding is recorded as completed too.
                        TextButton(::close) {
                            Text("Пропустить", color = colors.muted)
                        }
                    }

                    HorizontalPager(
                        pagerState,
                        Modifier.weight(1f).fillMaxWidth(),
                    ) { page ->
                        BoxWithConstraints(Modifier.fillMaxSize()) {
                            val tip = tips[page]
                            // `currentPage + currentPageOffsetFraction` is the continuous scroll
                            // position, and subtracting `page` gives how far this page is from the
                            // centre. Example: at position 2.3, page 2 gets 0.3 and page 3 gets
                            // -0.7. Clamping to ±1 keeps pages further away from exaggerating the
                            // effects.
                            val pageOffset = (pagerState.currentPage - page + pagerState.currentPageOffsetFraction)
                                .coerceIn(-1f, 1f)
                            // On short screens (below 440dp of height) the artwork is capped at
                            // 248dp wide, so the text below still fits before scrolling is needed.
                            val maxIllustration = if (maxHeight < 440.dp) 248.dp else 320.dp
                            Column(
                                Modifier
                                    .fillMaxSize()
                                    .verticalScroll(rememberScrollState())
                                    .padding(horizontal = 28.dp, vertical = 12.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.Center,
                            ) {
                                // The artwork gets its page index, whether it is the current page,
                                // and the ink and paper colours. The aspect ratio is 1.65 for page
                                // 1 and 1.35 for every other page.
                                OnboardingArtwork(
                                    page,
                                    pagerState.currentPage == page,
                                    colors.ink,
                                    colors.paper,
                                    Modifier
                                        .widthIn(max = maxIllustration)
                                        .fillMaxWidth()
                                        .aspectRatio(if (page == 1) 1.65f else 1.35f)
                                        .graphicsLayer {
                                            // Slight parallax shift while swiping, only when motion is enabled
                                            translationX = if (motionEnabled) size.width * pageOffset * 0.08f else 0f
                                            // Fading follows the offset even when motion is off.
                                            // At offset -0.7, alpha = 1 - 0.7 × 0.35 = 0.755; at
                                            // the clamp limit it bottoms out at 0.65. Translation
                                            // is 8% of the width per unit of offset.
                                            alpha = 1f - abs(pageOffset) * 0.35f
                                        },
                                )
                                Spacer(Modifier.height(20.dp))
                                Text(
                                    tip.title,
                                    Modifier
                                        .widthIn(max = 400.dp)
                                        .semantics { heading() },
                                    color = colors.ink,
                                    fontWeight = FontWeight.Bold,
                                    textAlign = TextAlign.Center,
                                    style = MaterialTheme.typography.headlineLarge,
                                )
                                Spacer(Modifier.height(14.dp))
                                Text(
                                    tip.text,
                                    Modifier.widthIn(max = 380.dp),
                                    color = colors.muted,
                                    textAlign = TextAlign.Center,
                                    style = MaterialTheme.typography.bodyLarge,
                                )
                                // Only the seeding page adds the switch row and the optional error
                                // line beneath the tip text.
                                if (page == 1) {
                                    Spacer(Modifier.height(20.dp))
                                    // Reading the delegated state into a local once means every
                                    // check in this block uses the same snapshot of `AutoSeeder`'s
                                    // state.
                                    val seedingStateValue = seedingState
                                    // While seeding is running but not yet reported as enabled,
                                    // the toggle is disabled, so repeated taps cannot start
                                    // further toggles during that transition.
                                    val seedingPending = seedingStateValue.running && !seedingStateValue.enabled
                                    val seedingShape = RoundedCornerShape(14.dp)
                                    Surface(
                                        Modifier
                                            .widthIn(max = 380.dp)
                                            .fillMaxWidth(),
                                        shape = seedingShape,
                                        color = colors.surface,
                                    ) {
                                        // The whole row is the clickable target and carries
                                        // `Role.Switch` plus one description. The inner text and
                                        // switch clear their own semantics, so a screen reader
                                        // announces one switch instead of three nodes.
                                        Row(
                                            Modifier
                                                .fillMaxWidth()
                                                .toggleable(
                                                    value = seedingStateValue.enabled,
                                                    enabled = !seedingPending,
                                                    role = Role.Switch,
                                                    onValueChange = {
                                                        haptics.selection()
                                                        toggleSeeding(it)
                                                    },
                                                )
                                                .semantics {
                                                    contentDescription = "Раздавать скачанные видео"
                                                }
                                                .padding(start = 16.dp, top = 6.dp, end = 10.dp, bottom = 6.dp),
                                            verticalAlignment = Alignment.CenterVertically,
                                        ) {
                                            Text(
                                                "Раздавать скачанные видео",
                                                Modifier
                                                    .weight(1f)
                                                    .padding(end = 8.dp)
                                                    .clearAndSetSemantics { },
                                                color = colors.ink,
                                                style = MaterialTheme.typography.titleSmall,
                                            )
                                            // With `onCheckedChange = null` the switch only
                                            // displays the state; clicks are handled by the row's
                                            // `toggleable`, which also passes the new value to
                                            // `toggleSeeding`.
                                            Switch(
                                                checked = seedingStateValue.enabled,
                                                onCheckedChange = null,
                                                modifier = Modifier.clearAndSetSemantics { },
                                                enabled = !seedingPending,
                                                colors = SwitchDefaults.colors(
                                                    checkedThumbColor = colors.paper,
                                                    checkedTrackColor = colors.ink,
                                                    checkedBorderColor = colors.ink,
                                                    uncheckedThumbColor = colors.muted,
                                                    uncheckedTrackColor = colors.paper,
                                                    uncheckedBorderColor = colors.line,
                                                ),
                                            )
                                        }
                                    }
                                    // The error line depends only on the message starting with
                                    // this prefix. Any other message, including an empty one,
                                    // shows nothing here.
                                    if (seedingStateValue.message.startsWith("Не удалось")) {
                                        Text(
                                            "Не удалось включить раздачу",
                                            Modifier.padding(top = 8.dp),
                                            color = colors.ink,
                                            style = MaterialTheme.typography.bodySmall,
                                        )
                                    }
                                }
                            }
                        }
                    }

                    // The indicator row is one accessibility node whose description gives a
                    // 1-based position; on page 0 of five it reads "Подсказка 1 из 5".
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(top = 12.dp, bottom = 16.dp)
                            .semantics {
                                contentDescription =
                                    "Подсказка ${pagerState.currentPage + 1} из ${tips.size}"
                            },
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        tips.indices.forEach { index ->
                            val selectedProgress = (1f - abs(pagerState.currentPage + pagerState.currentPageOffsetFraction - index)).coerceIn(0f, 1f)
                            Canvas(
                                Modifier
                                    .padding(horizontal = 4.dp)
                                    .size(width = 22.dp, height = 8.dp),
                            ) {
                                // A short curved stroke, inset 1dp at each end, runs from 55% of
                                // the height on the left to 45% on the right. The control point at
                                // 25% height gives it a gentle upward bow.
                                val stroke = Path().apply {
                                    moveTo(1.dp.toPx(), size.height * 0.55f)
                                    quadraticTo(
                                        size.width * 0.45f, size.height * 0.25f,
                                        size.width - 1.dp.toPx(), size.height * 0.45f,
                                    )
                                }
                                // Progress sets both opacity (0.22 up to 1.0) and thickness (1.2dp
                                // up to 2.7dp). At progress 0.7 that is alpha 0.766 and a width of
                                // 2.25dp.
                                drawPath(
                                    stroke,
                                    color = colors.ink.copy(alpha = 0.22f + selectedProgress * 0.78f),
                                    style = Stroke(
                                        width = (1.2f + selectedProgress * 1.5f).dp.toPx(),
                                        cap = StrokeCap.Round,
                                    ),
                                )
                            }
                        }
                    }

                    // Used only to choose the animated button label; the click handler checks the
                    // page again when it runs.
                    val isLastPage = pagerState.currentPage == tips.lastIndex
                    Box(
                        Modifier.fillMaxWidth().padding(horizontal = 24.dp).padding(bottom = 16.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                    // The button is disabled while any scroll is in progress, so taps during a
                    // swipe or page animation are ignored. On the last page it closes; on any
                    // other page it gives selection haptics and advances one page.
                    Button(
                        onClick = {
                            if (pagerState.currentPage == tips.lastIndex) close()
                            else {
                                haptics.selection()
                                scope.launch { pagerState.animateToNextPage(motionEnabled) }
                            }
                        },
                        Modifier
                            .widthIn(max = 400.dp)
                            .fillMaxWidth()
                            .heightIn(min = 52.dp),
                        enabled = !pagerState.isScrollInProgress,
                        shape = RoundedCornerShape(14.dp),
                    ) {
                        // The label cross-fades between its two texts when the last page is
                        // reached or left. With motion off, both fade durations are 0, so the
                        // label switches instantly.
                        AnimatedContent(
                            targetState = isLastPage,
                            transitionSpec = {
                                fadeIn(tween(if (motionEnabled) 140 else 0)) togetherWith
                                    fadeOut(tween(if (motionEnabled) 100 else 0))
                            },
                            label = "button title",
                        ) { last ->
                            Text(if (last) "Готово" else "Дальше")
                        }
                        Spacer(Modifier.width(12.dp))
                        // The arrow sits after the label in the button's row content and stays the
                        // same on every page.
                        Text("→", style = MaterialTheme.typography.titleLarge)
                    }
                    }
                }
            }
        }
    }
}

/**
 * Does nothing on the first page, so a stray call cannot scroll below page 0. When motion is off
 * it jumps with `scrollToPage` instead of animating.
 */
private suspend fun androidx.compose.foundation.pager.PagerState.animateToPreviousPage(motionEnabled: Boolean) {
    if (currentPage == 0) return
    if (motionEnabled) animateScrollToPage(currentPage - 1)
    else scrollToPage(currentPage - 1)
}

/**
 * Stops at `pageCount - 1`, so the last page never tries to scroll past the end. When motion is
 * off it jumps directly without animation.
 */
private suspend fun androidx.compose.foundation.pager.PagerState.animateToNextPage(motionEnabled: Boolean) {
    if (currentPage == pageCount - 1) return
    if (motionEnabled) animateScrollToPage(currentPage + 1)
    else scrollToPage(currentPage + 1)
}
