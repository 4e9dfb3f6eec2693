/*
 * Renders a panel that edits a SubtitleAppearance through a size slider, a reset button and one
 * chip per subtitle position. The composable holds no state of its own: every interaction builds a
 * new value, either by copying the incoming one or by taking the defaults, and hands it to
 * onChange. The caller must feed that result back in as value, or the controls will not move.
 * Haptic feedback is shared by all three controls.
 */
package ru.velvolor.youtubeblack

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SubtitleAppearanceControls(
    value: SubtitleAppearance,
    onChange: (SubtitleAppearance) -> Unit
) {
    // One haptics handle serves the reset button, the slider release and the position chips.
    val haptics = rememberUiHaptics()
    val scheme = MaterialTheme.colorScheme
    Surface(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .padding(bottom = 12.dp)
            .pencilOutline(12.dp),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceContainerLow
    ) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Размер",
                    style = MaterialTheme.typography.labelLarge,
                    modifier = Modifier.weight(1f)
                )
                // The scale is shown as a rounded percentage, so 1.25 reads as "125%" and 0.8
                // reads as "80%".
                Text(
                    "${(value.scale * 100).roundToInt()}%",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // Reset replaces the whole appearance with SubtitleAppearance(), so the position
                // is reset along with the size.
                IconButton(onClick = {
                    haptics.selection()
                    onChange(
                        SubtitleAppearance()
                    )
                }) { Symbol(Glyph.Subtitles, "Сбросить оформление субтитров") }
            }
            // With 24 steps over 0.75..2 the slider stops at 26 values, 0.05 apart, because (2 -
            // 0.75) / 25 = 0.05. Each drag movement emits a copy, but the haptic fires only once,
            // when the drag ends.
            Slider(
                value = value.scale,
                onValueChange = { onChange(value.copy(scale = it)) },
                onValueChangeFinished = { haptics.selection() },
                steps = 24,
                valueRange = 0.75f..2f,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .semantics { contentDescription = "Размер субтитров" },
                thumb = { PencilPlayerThumb(scheme.onSurface, scheme.surfaceContainerLow) },
                track = {
                    PencilPlayerTrack(
                        (value.scale - 0.75f) / 1.25f,
                        scheme.onSurface,
                        scheme.outlineVariant
                    )
                }
            )
            // Only the selected chip shows a check icon, and a haptic fires only when the position
            // actually changes, though tapping the current chip still calls onChange with an equal
            // copy.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                SubtitlePosition.entries.forEach { position ->
                    val selected = value.position == position
                    FilterChip(
                        selected = selected,
                        onClick = {
                            if (position != value.position) haptics.selection()
                            onChange(value.copy(position = position))
                        },
                        label = { Text(position.title) },
                        leadingIcon = if (selected) ({ ComposableSingletonsServerVideoUi.CheckIcon() }) else null,
                        shape = RoundedCornerShape(10.dp)
                    )
                }
            }
        }
    }
}
