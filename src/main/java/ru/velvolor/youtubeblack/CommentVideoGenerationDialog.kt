/*
 * Shows a modal progress dialog for a comment-video export with a one-line title, a stage label,
 * an optional percentage and a progress bar. Progress is normalized once and the same value feeds
 * both the percentage and the bar. Cancel and minimize each play a selection haptic before calling
 * their callback. A back-press dismissal also minimizes rather than cancels, and taps outside the
 * dialog are ignored. The two buttons sit side by side when there is room and stack otherwise,
 * with the threshold scaled by the user's font size.
 */
package ru.velvolor.youtubeblack

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import kotlin.math.roundToInt

@Composable
fun CommentVideoGenerationDialog(
    title: String,
    stage: CommentVideoExportStage,
    progress: Float?,
    onCancel: () -> Unit,
    onMinimize: () -> Unit
) {
    // Shared by the dismiss handler and both buttons so every exit path gives the same selection
    // feedback before its callback runs.
    val haptics = rememberUiHaptics()
    // When motion is disabled, the content-size animation gets a 0 ms tween, so height changes
    // jump instead of easing.
    val motionEnabled = rememberPencilMotionEnabled()
    // Read here because the button layout threshold below grows with the system font scale.
    val fontScale = LocalDensity.current.fontScale
    // Null, NaN and infinite values become null, and finite values are clamped to 0..1. For
    // example, 1.3 becomes 1.0 and shows "100%", while 0.456 becomes 45.6 and rounds to "46%".
    val safeProgress = progress?.takeIf { it.isFinite() }?.coerceIn(0f, 1f)

    // With outside clicks disabled, onDismissRequest is reached by a back press, and it minimizes
    // instead of cancelling the export.
    AlertDialog(
        properties = DialogProperties(
            dismissOnClickOutside = false
        ),
        modifier = Modifier
            .widthIn(max = 400.dp)
            .pencilOutline(),
        onDismissRequest = remember(haptics, onMinimize) {
            {
                haptics.selection()
                onMinimize()
            }
        },
        shape = MaterialTheme.shapes.medium,
        containerColor = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp,
        title = {
            CommentVideoGenerationDialogTitle()
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 160.dp)
                    .verticalScroll(rememberScrollState())
                    .animateContentSize(
                        animationSpec = tween(if (motionEnabled) 160 else 0)
                    ),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Kept to one ellipsized line so a long title cannot push the progress row out of
                // the 160 dp scrollable area.
                Text(
                    text = title,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Any stage other than Preparing shows the second label, so a new enum value
                    // would fall into that branch.
                    Text(
                        text = if (stage == CommentVideoExportStage.Preparing) "Подготовка" else "Обработка",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // The percentage appears only for a determinate value, so null progress leaves
                    // the label alone on the row.
                    if (safeProgress != null) {
                        Text(
                            text = "${(safeProgress * 100f).roundToInt()}%",
                            style = MaterialTheme.typography.labelLarge
                        )
                    }
                }
                // Receives the same normalized value as the percentage text, so the bar and the
                // number cannot disagree.
                CommentVideoNyanProgress(
                    progress = safeProgress,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(46.dp)
                )
            }
        },
        confirmButton = {
            BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                // Declared as local composables so both layout branches reuse one definition. The
                // remember keys rebuild the click lambda only when haptics or the callback change.
                @Composable
                fun Cancel(modifier: Modifier) {
                    TextButton(
                        onClick = remember(haptics, onCancel) {
                            {
                                haptics.selection()
                                onCancel()
                            }
                        },
                        modifier = modifier.heightIn(min = 48.dp),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
                    ) {
                        CancelButtonLabel()
                    }
                }

                @Composable
                fun Minimize(modifier: Modifier) {
                    // The content description is set explicitly, so accessibility services
                    // announce this text for the button regardless of what its label renders.
                    OutlinedButton(
                        onClick = remember(haptics, onMinimize) {
                            {
                                haptics.selection()
                                onMinimize()
                            }
                        },
                        modifier = modifier
                            .heightIn(min = 48.dp)
                            .semantics { contentDescription = "Свернуть" },
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
                    ) {
                        MinimizeButtonLabel()
                    }
                }

                // Stack the buttons when they don't fit side by side at the current font scale.
                if (maxWidth < 88.dp + 120.dp * fontScale) {
                    // The threshold is 208 dp at font scale 1.0 and 268 dp at 1.5. When stacked,
                    // minimize comes first and both buttons take the full width.
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Minimize(modifier = Modifier.fillMaxWidth())
                        Cancel(modifier = Modifier.fillMaxWidth())
                    }
                } else {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The weights split the width after the 8 dp gap in a 1 : 1.45 ratio. In a
                        // 200 dp row, for example, the 192 dp left over gives cancel about 78 dp
                        // and minimize about 114 dp.
                        Cancel(modifier = Modifier.weight(1f))
                        Minimize(modifier = Modifier.weight(1.45f))
                    }
                }
            }
        }
    )
}
