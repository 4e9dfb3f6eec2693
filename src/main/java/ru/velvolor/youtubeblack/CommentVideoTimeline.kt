/*
 * Formats and parses fragment boundary times and draws the Compose UI for picking a fragment of a
 * video and showing comment positions on its timeline. The trim editor keeps a range slider and
 * two text fields in step. Slider drags rewrite both fields and emit a new trim at once. Typed
 * text is parsed on every change and emits a trim only when both ends parse and are at least the
 * minimum fragment apart. Focus flags stop an incoming trim from overwriting a field while it is
 * being edited. The slider track and the read-only timeline color markers or spans by kind, using
 * colors chosen by theme darkness, and a legend lists only the kinds present.
 */
package ru.velvolor.youtubeblack

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlin.math.roundToLong

/**
 * Shortest fragment the editor accepts, in milliseconds. The editor caps it at the video duration,
 * so a clip shorter than this can only be selected whole.
 */
const val COMMENT_VIDEO_MIN_FRAGMENT_MS = 500L

/**
 * Renders milliseconds as "m:ss" or "h:mm:ss" with an optional fraction of up to three digits and
 * no trailing zeros. 61_050 gives "1:01.05" and 3_725_500 gives "1:02:05.5". commentVideoParseTime
 * reads this format back.
 */
internal fun commentVideoTimeInput(ms: Long): String {
    // Negative input is shown as 0:00 instead of with a minus sign.
    val safe = ms.coerceAtLeast(0L)
    val totalSeconds = safe / 1_000L
    // Hours appear only from one hour on. Below that the minutes field is not wrapped, so 59:59 is
    // the largest two-part value.
    val time = if (totalSeconds >= 3_600L) {
        String.format(
            Locale.ROOT,
            "%d:%02d:%02d",
            totalSeconds / 3_600L,
            totalSeconds / 60L % 60L,
            totalSeconds % 60L,
        )
    } else {
        String.format(Locale.ROOT, "%d:%02d", totalSeconds / 60L, totalSeconds % 60L)
    }
    // The millisecond remainder is padded to three digits before trimming, so 50 becomes ".050"
    // and then ".05".
    val fraction = safe % 1_000L
    // Whole seconds get no fraction at all. When a fraction is present it holds a nonzero digit,
    // so trimEnd cannot reach into the seconds.
    if (fraction == 0L) return time
    return "$time.${fraction.toString().padStart(3, '0')}".trimEnd('0')
}

/** Whole-second time for labels: 61_050 ms reads "1:01". */
internal fun privateNoteTime(ms: Long): String = commentVideoTimeInput(ms / 1_000L * 1_000L)

/**
 * Reads "s", "m:s" or "h:m:s" with up to three decimal places, accepting a comma as the decimal
 * mark. "1:02,5" gives 62_500 and "90" gives 90_000. Any failed check or exception yields null
 * through runCatching.
 */
internal fun commentVideoParseTime(value: String): Long? = runCatching {
    val text = value.trim().replace(',', '.')
    val parts = text.split(':')
    // The length limit is checked on the raw input, before trimming.
    require(parts.size in 1..3 && value.length <= 24)
    require(parts.none { it.isBlank() })
    // Every part except the last must be plain digits. Only the last part may carry a fraction.
    require(parts.dropLast(1).all { it.all(Char::isDigit) })
    // At most three decimals means that seconds times 1000 is always a whole number, so the
    // rounding step below never has to round.
    require(Regex("""[0-9]+(?:\.[0-9]{1,3})?""").matches(parts.last()))

    val seconds = java.math.BigDecimal(parts.last())
    // A lone seconds value may be 60 or more, but seconds after a colon must stay below 60.
    // Minutes are limited to below 60 only when hours are given, so "75:00" is accepted.
    require(parts.size == 1 || seconds < java.math.BigDecimal(60))
    val minutes = parts.getOrNull(parts.lastIndex - 1)?.toLong() ?: 0L
    val hours = if (parts.size == 3) parts[0].toLong() else 0L
    require(parts.size != 3 || minutes < 60L)
    val total = seconds + minutes.toBigDecimal() * java.math.BigDecimal(60) +
        hours.toBigDecimal() * java.math.BigDecimal(3_600)
    // BigDecimal avoids binary rounding errors, so "0.1" gives exactly 100. longValueExact throws
    // on overflow, and that also ends as null.
    val milliseconds = total.multiply(java.math.BigDecimal(1_000))
        .setScale(0, java.math.RoundingMode.UNNECESSARY)
        .longValueExact()
    // Results are limited to the range from zero to 24 hours.
    require(milliseconds in 0L..86_400_000L)
    milliseconds
}.getOrNull()

/**
 * Lets the user choose a fragment of a video with a range slider or typed start and end times. It
 * reports each valid choice through onTrimChange and whether the current input is usable through
 * onValidityChange. An end equal to the duration is sent as null.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommentVideoTrimEditor(
    durationMs: Long,
    trim: CommentVideoTrim,
    sourceMarkers: List<CommentVideoSourceMarker> = emptyList(),
    onTrimChange: (CommentVideoTrim) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onValidityChange: (Boolean) -> Unit = {},
) {
    // Nothing is drawn for an unknown or empty duration. This also keeps the slider range and the
    // divisions in the track away from zero.
    if (durationMs <= 0L) return
    val haptics = rememberUiHaptics()
    val focusManager = LocalFocusManager.current
    // If the trim does not resolve against this duration, the slider falls back to the whole
    // video, and validity is reported as false through the effect below.
    val resolvedTrim = runCatching { trim.resolve(durationMs) }.getOrNull()
    val startMs = resolvedTrim?.startMs ?: 0L
    val endMs = resolvedTrim?.endMs ?: durationMs
    // For a 300 ms video this is 300, so only the full clip passes validation.
    val minFragmentMs = minOf(COMMENT_VIDEO_MIN_FRAGMENT_MS, durationMs)

    val edgeColors = MaterialTheme.colorScheme
    val edgeColor = edgeColors.onSurface.copy(alpha = if (enabled) 1f else 0.38f)
    // Field texts are re-seeded only when the duration changes. After that they hold whatever the
    // user typed, even text that cannot be parsed.
    var fromText by remember(durationMs) {
        mutableStateOf(commentVideoTimeInput(startMs))
    }
    var untilText by remember(durationMs) {
        mutableStateOf(commentVideoTimeInput(endMs))
    }
    // These flags are set by the fields' focus callbacks. They let the sync effect below skip a
    // field the user is typing in.
    var fromFocused by remember { mutableStateOf(false) }
    var untilFocused by remember { mutableStateOf(false) }

    // Handles each keystroke. It stores both raw texts, validates them with the same rule as
    // fieldsValid, reports validity, and emits a trim only when valid. Invalid text stays in the
    // field without changing the trim.
    fun updateTrim(nextFrom: String, nextUntil: String) {
        fromText = nextFrom
        untilText = nextUntil
        val parsedFrom = commentVideoParseTime(nextFrom)
        val parsedUntil = commentVideoParseTime(nextUntil)
        val valid = parsedFrom != null && parsedUntil != null &&
            parsedFrom >= 0L && parsedUntil <= durationMs &&
            parsedUntil - parsedFrom >= minFragmentMs
        onValidityChange(valid)
        if (!valid) return
        onTrimChange(
            CommentVideoTrim(
                startMs = parsedFrom,
                endMs = parsedUntil.takeUnless { it == durationMs },
            ),
        )
    }

    // Validity is recomputed from the stored texts on every composition. It drives the error state
    // of both fields and the hint below them.
    val fromParsed = commentVideoParseTime(fromText)
    val untilParsed = commentVideoParseTime(untilText)
    val fieldsValid = fromParsed != null && untilParsed != null &&
        fromParsed >= 0L && untilParsed <= durationMs &&
        untilParsed - fromParsed >= minFragmentMs

    // When the trim or duration changes from outside, both unfocused fields are rewritten in
    // canonical form, while a focused field keeps its text.
    LaunchedEffect(trim, durationMs) {
        if (!fromFocused) fromText = commentVideoTimeInput(startMs)
        if (!untilFocused) untilText = commentVideoTimeInput(endMs)
    }
    // Combines text validity with whether the trim resolved and reports the result whenever either
    // changes.
    LaunchedEffect(fieldsValid, resolvedTrim != null) {
        onValidityChange(fieldsValid && resolvedTrim != null)
    }

    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Фрагмент",
                Modifier.weight(1f),
                style = MaterialTheme.typography.labelLarge,
            )
            // Reset clears focus first, so neither field counts as being edited. It then writes
            // both full-range texts, reports valid, and emits a default trim.
            TextButton(
                onClick = {
                    focusManager.clearFocus()
                    haptics.selection()
                    fromText = commentVideoTimeInput(0L)
                    untilText = commentVideoTimeInput(durationMs)
                    onValidityChange(true)
                    onTrimChange(CommentVideoTrim())
                },
                modifier = Modifier.heightIn(min = 48.dp),
                enabled = enabled,
            ) { Text("Сброс") }
        }
        // Start is clamped to [0, duration − min] and end to [min, duration]. If the thumbs come
        // closer than the minimum, the thumb that did not move is pushed away. With min 500, start
        // 2000 and end dragged to 2300, the end becomes 2500. With end 5000 and start dragged to
        // 4800, the start becomes 4500.
        RangeSlider(
            value = startMs.toFloat()..endMs.toFloat(),
            onValueChange = { range ->
                focusManager.clearFocus()
                val nextStart = range.start.roundToLong()
                    .coerceIn(0L, durationMs - minFragmentMs)
                var nextEnd = range.endInclusive.roundToLong()
                    .coerceIn(minFragmentMs, durationMs)
                val normalizedStart = if (nextEnd - nextStart < minFragmentMs) {
                    // An unchanged start means the end thumb moved, so the end is pushed forward.
                    // Since the start is at most duration − min, start + min never passes the
                    // duration.
                    if (nextStart == startMs) {
                        nextEnd = (nextStart + minFragmentMs).coerceAtMost(durationMs)
                        nextStart
                    } else {
                        (nextEnd - minFragmentMs).coerceAtLeast(0L)
                    }
                } else {
                    // Both branches leave the two ends exactly min apart or more, which is why the
                    // slider always reports true below.
                    nextStart
                }
                fromText = commentVideoTimeInput(normalizedStart)
                untilText = commentVideoTimeInput(nextEnd)
                onValidityChange(true)
                onTrimChange(
                    CommentVideoTrim(
                        startMs = normalizedStart,
                        endMs = nextEnd.takeUnless { it == durationMs },
                    ),
                )
            },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .semantics(mergeDescendants = false) {
                    contentDescription = "Границы фрагмента"
                },
            enabled = enabled,
            valueRange = 0f..durationMs.toFloat(),
            onValueChangeFinished = { haptics.selection() },
            startThumb = {
                Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) {
                    // Each thumb sits in a 48 dp box so the touch target stays large even though
                    // the drawn pencil is smaller.
                    PencilPlayerThumb(edgeColor, edgeColors.surface)
                }
            },
            endThumb = {
                Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) {
                    PencilPlayerThumb(edgeColor, edgeColors.surface)
                }
            },
            track = {
                CommentVideoSourceTrack(
                    durationMs = durationMs,
                    markers = sourceMarkers,
                    trim = trim,
                    enabled = enabled,
                )
            },
        )
        // The legend appears only when there are markers, and only for the kinds present.
        if (sourceMarkers.isNotEmpty()) {
            CommentVideoLegend(sourceMarkers.map { it.kind }.toSet())
        }
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // The fields are stacked when the width is below 220 dp scaled by the font scale. At
            // font scale 1.5 the threshold becomes 330 dp.
            val useColumn = this.maxWidth < 220.dp * LocalDensity.current.fontScale
            if (useColumn) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    CommentVideoBoundaryField(
                        value = fromText,
                        label = "Начало",
                        enabled = enabled,
                        error = !fieldsValid,
                        modifier = Modifier.fillMaxWidth(),
                        onValueChange = { updateTrim(it, untilText) },
                        onFocus = { fromFocused = it },
                    )
                    CommentVideoBoundaryField(
                        value = untilText,
                        label = "Конец",
                        enabled = enabled,
                        error = !fieldsValid,
                        modifier = Modifier.fillMaxWidth(),
                        onValueChange = { updateTrim(fromText, it) },
                        onFocus = { untilFocused = it },
                    )
                }
            } else {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    CommentVideoBoundaryField(
                        value = fromText,
                        label = "Начало",
                        enabled = enabled,
                        error = !fieldsValid,
                        modifier = Modifier.weight(1f),
                        onValueChange = { updateTrim(it, untilText) },
                        onFocus = { fromFocused = it },
                    )
                    CommentVideoBoundaryField(
                        value = untilText,
                        label = "Конец",
                        enabled = enabled,
                        error = !fieldsValid,
                        modifier = Modifier.weight(1f),
                        onValueChange = { updateTrim(fromText, it) },
                        onFocus = { untilFocused = it },
                    )
                }
            }
        }
        // The hint shows the allowed range. With the usual 500 ms minimum it prints a fixed
        // half-second label. Otherwise it uses the formatted minimum.
        if (!fieldsValid) {
            val threshold = if (minFragmentMs == 500L) "0,5 с" else commentVideoTimeInput(minFragmentMs)
            Text(
                "Выберите от $threshold до ${commentVideoTimeInput(durationMs)}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * A single-line boundary field that reports focus changes to its caller. The Done action clears
 * focus, which also lets the sync effect rewrite this field again.
 */
@Composable
private fun CommentVideoBoundaryField(
    value: String,
    label: String,
    enabled: Boolean,
    error: Boolean,
    modifier: Modifier,
    onValueChange: (String) -> Unit,
    onFocus: (Boolean) -> Unit,
) {
    val focusManager = LocalFocusManager.current
    // A text keyboard is used so the user can enter the ':' and ',' or '.' separators the parser
    // accepts.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .heightIn(min = 56.dp)
            .onFocusChanged { onFocus(it.isFocused) },
        enabled = enabled,
        label = { Text(label) },
        isError = error,
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Text,
            imeAction = ImeAction.Done,
        ),
        keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
        singleLine = true,
    )
}

/**
 * Draws the slider track as a slightly wavy line. The selected range is redrawn darker and
 * thicker, and each source comment is marked with a short colored tick. Ticks inside the selection
 * are fully opaque only when the editor is enabled.
 */
@Composable
private fun CommentVideoSourceTrack(
    durationMs: Long,
    markers: List<CommentVideoSourceMarker>,
    trim: CommentVideoTrim,
    enabled: Boolean,
) {
    val colors = commentVideoMarkerColors()
    val trackColor = MaterialTheme.colorScheme.outlineVariant
    val activeColor = MaterialTheme.colorScheme.onSurface.copy(alpha = if (enabled) 0.8f else 0.3f)
    val trimmed = runCatching { trim.resolve(durationMs) }.getOrNull()
    // The counts per kind are exposed as the state description, so screen readers can report them
    // even though the ticks are only drawn.
    val voiceCount = markers.count { it.kind == CommentVideoMarkerKind.Voice }
    val textCount = markers.count { it.kind == CommentVideoMarkerKind.Text }
    Canvas(
        Modifier
            .fillMaxWidth()
            .height(12.dp)
            .semantics(mergeDescendants = false) {
                contentDescription = "Метки комментариев в исходном видео"
                stateDescription = "Голос: $voiceCount, текст: $textCount"
            },
    ) {
        val tideY = size.height / 2f
        // The control points vary by only a fraction of a dp around the center line, so the curve
        // reads as a nearly straight line.
        val tide = Path().apply {
            moveTo(0f, tideY + 0.2.dp.toPx())
            cubicTo(
                size.width * 0.30f, tideY - 0.35.dp.toPx(),
                size.width * 0.68f, tideY + 0.30.dp.toPx(),
                size.width, tideY,
            )
        }
        drawPath(
            path = tide,
            color = trackColor.copy(alpha = 0.65f),
            style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
        )
        if (trimmed != null) {
            // Boundaries map proportionally to pixels. On a 400 px track with a 60_000 ms
            // duration, a start of 15_000 falls at 100 px.
            val selectedStart = size.width * (trimmed.startMs.toDouble() / durationMs).toFloat()
            val selectedEnd = size.width * (trimmed.endMs.toDouble() / durationMs).toFloat()
            val canvas = drawContext.canvas
            val saved = drawContext.size
            // The clip limits the darker redraw to the selected span. Saving and restoring the
            // canvas in finally keeps the clip from affecting the marker ticks drawn afterwards.
            canvas.save()
            try {
                drawContext.transform.clipRect(
                    left = selectedStart,
                    top = 0f,
                    right = selectedEnd,
                    bottom = size.height,
                    clipOp = ClipOp.Intersect,
                )
                drawPath(
                    path = tide,
                    color = activeColor,
                    style = Stroke(width = 4.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
                )
                drawLine(
                    color = activeColor.copy(alpha = 0.30f),
                    start = Offset(0f, tideY + 1.8.dp.toPx()),
                    end = Offset(size.width, tideY + 1.5.dp.toPx()),
                    strokeWidth = 0.5.dp.toPx(),
                    cap = StrokeCap.Round,
                )
            } finally {
                canvas.restore()
                // The draw context size is put back as well, alongside the canvas state.
                drawContext.size = saved
            }
        }
        // Markers past the duration are skipped instead of being drawn beyond the track.
        markers.forEach { marker ->
            if (marker.positionMs > durationMs) return@forEach
            val x = size.width * (marker.positionMs.toDouble() / durationMs).toFloat()
            // With no resolved trim, nothing counts as selected, so every tick is dimmed.
            val selected = trimmed?.contains(marker.positionMs) == true
            val color = colors.getValue(marker.kind).copy(alpha = if (enabled && selected) 1f else 0.3f)
            drawLine(
                color = color,
                start = Offset(x, tideY - 4.dp.toPx()),
                end = Offset(x, tideY + 4.dp.toPx()),
                strokeWidth = 3.dp.toPx(),
                cap = StrokeCap.Round,
            )
        }
    }
}

/**
 * Shows comment spans on a rail across the video's length. With onSeek it adds a slider whose
 * thumb alone acts as the position control. Without it, a thin cursor line marks the playback
 * position.
 */
@Composable
internal fun CommentVideoTimeline(
    durationMs: Long,
    spans: List<CommentVideoTimelineSpan>,
    positionMs: Long = 0L,
    onSeek: ((Long) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Nothing is shown without a duration or without any spans to place.
    if (durationMs <= 0L || spans.isEmpty()) return
    val colors = commentVideoMarkerColors()
    val railColor = MaterialTheme.colorScheme.outlineVariant
    val cursorColor = MaterialTheme.colorScheme.onSurface
    val position = positionMs.coerceIn(0L, durationMs)
    val voiceCount = spans.count { it.kind == CommentVideoMarkerKind.Voice }
    val textCount = spans.count { it.kind == CommentVideoMarkerKind.Text }
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // In seek mode the box is 48 dp tall to leave room for touch, and the rail is inset by 10
        // dp on each side.
        Box(
            Modifier
                .fillMaxWidth()
                .height(if (onSeek == null) 16.dp else 48.dp),
            contentAlignment = Alignment.Center,
        ) {
            Canvas(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = if (onSeek == null) 0.dp else 10.dp)
                    .height(8.dp)
                    .semantics(mergeDescendants = false) {
                        contentDescription = "Таймлайн комментариев"
                        stateDescription = "Голос: $voiceCount, текст: $textCount"
                    },
            ) {
                drawRoundRect(railColor.copy(alpha = 0.6f), cornerRadius = CornerRadius(4.dp.toPx()))
                spans.forEach { span ->
                    val start = span.startMs.coerceIn(0L, durationMs)
                    val end = span.endMs.coerceIn(start, durationMs)
                    if (end <= start) return@forEach
                    val x = size.width * (start.toDouble() / durationMs).toFloat()
                    val width = size.width * ((end - start).toDouble() / durationMs).toFloat()
                    drawRoundRect(
                        color = colors.getValue(span.kind),
                        topLeft = Offset(x, 0f),
                        size = Size(width.coerceAtLeast(2.dp.toPx()), size.height),
                        cornerRadius = CornerRadius(2.dp.toPx()),
                    )
                }
                // The cursor is drawn only in display mode and only after playback has moved past
                // zero. The check uses the raw positionMs, while the drawing uses the clamped
                // value.
                if (onSeek == null && positionMs > 0L) {
                    val x = size.width * (position.toDouble() / durationMs).toFloat()
                    drawLine(
                        color = cursorColor,
                        start = Offset(x, -2.dp.toPx()),
                        end = Offset(x, size.height + 2.dp.toPx()),
                        strokeWidth = 2.dp.toPx(),
                        cap = StrokeCap.Round,
                    )
                }
            }
        }
        if (onSeek != null) {
            // All track and tick colors are transparent, so only the thumb of this slider is
            // visible.
            Slider(
                value = position.toFloat(),
                onValueChange = { onSeek(it.roundToLong().coerceIn(0L, durationMs)) },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .semantics(mergeDescendants = false) {
                        contentDescription = "Позиция в видео"
                        // Whole seconds are announced, so 61_050 ms is read as "1:01".
                        stateDescription = privateNoteTime(position)
                    },
                valueRange = 0f..durationMs.toFloat(),
                colors = SliderDefaults.colors(
                    thumbColor = cursorColor,
                    activeTrackColor = Color.Transparent,
                    activeTickColor = Color.Transparent,
                    inactiveTrackColor = Color.Transparent,
                    inactiveTickColor = Color.Transparent,
                ),
            )
        }
        CommentVideoLegend(spans.map { it.kind }.toSet())
    }
}

@Composable
private fun commentVideoMarkerColors(): Map<CommentVideoMarkerKind, Color> {
    // A background with luminance below 0.5 counts as dark and gets the lighter pair of colors.
    // Both maps cover Voice and Text.
    val dark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    return if (dark) mapOf(
        CommentVideoMarkerKind.Voice to Color(0xFF82B7FF),
        CommentVideoMarkerKind.Text to Color(0xFFFFC36B),
    ) else mapOf(
        CommentVideoMarkerKind.Voice to Color(0xFF1766B6),
        CommentVideoMarkerKind.Text to Color(0xFF956300),
    )
}

/**
 * Builds a row with a dot and a label for each kind present.
 */
@Composable
private fun CommentVideoLegend(kinds: Set<CommentVideoMarkerKind>) {
    val colors = commentVideoMarkerColors()
    Row(
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Iterating the enum entries, not the set, keeps the legend order fixed no matter how the
        // set was built.
        CommentVideoMarkerKind.entries
            .filter(kinds::contains)
            .forEach { kind ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Canvas(Modifier.size(6.dp)) {
                        drawCircle(colors.getValue(kind))
                    }
                    // Any kind other than Voice gets the second label.
                    Text(
                        if (kind == CommentVideoMarkerKind.Voice) "Голос" else "Текст",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
    }
}

/**
 * Shared content for a button row, holding only its text label.
 */
internal val wholeVideoButtonContent: @Composable RowScope.() -> Unit = {
    Text("\u0412\u0435\u0441\u044c \u0440\u043e\u043b\u0438\u043a")
}
