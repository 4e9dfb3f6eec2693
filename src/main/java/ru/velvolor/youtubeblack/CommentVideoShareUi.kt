/*
 * Builds the two dialogs for turning a video's comments into a shareable clip: a setup dialog
 * where the user picks the comment source, the comment kinds and a trim range, and a result dialog
 * that shows the finished video and its share, save and upload actions. Both dialogs hold almost
 * no state of their own. Every change goes out through callbacks such as onChoiceChange, and the
 * caller feeds the new choice, counts, stage and progress back in. The setup dialog reconciles the
 * choice with the available counts before handing it to onCreate. The export dialog then takes the
 * caller's stages and passes the preparing and rendering stages to a separate generation dialog.
 */
package ru.velvolor.youtubeblack

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import kotlin.math.roundToInt

/**
 * Setup dialog for a comment video. It reads the caller's choice, corrects it against what the
 * selected source actually holds and sends the corrected copy to onCreate. Every edit goes back
 * unmodified through onChoiceChange, so the caller must store it and recompose with the new
 * choice. The trim editor and its preview appear only when sourceDurationMs is positive. The
 * source switch appears only when account counts exist and the device also has comments.
 */
@Composable
fun CommentVideoShareDialog(
    title: String,
    choice: CommentVideoShareChoice,
    accountCounts: CommentVideoShareCounts?,
    deviceCounts: CommentVideoShareCounts,
    sourceDurationMs: Long = 0L,
    loading: Boolean = false,
    error: String = "",
    requiresDownload: Boolean = false,
    onChoiceChange: (CommentVideoShareChoice) -> Unit,
    onCreate: (CommentVideoShareChoice) -> Unit,
    onDismiss: () -> Unit,
    onRetry: () -> Unit = {},
    sourceMarkers: List<CommentVideoSourceMarker> = emptyList(),
    hasDeviceComments: Boolean = deviceCounts.hasComments,
    preview: @Composable () -> Unit = { Spacer(Modifier.height(0.dp)) },
) {
    val haptics = rememberUiHaptics()
    // With no account counts the device source is forced, whatever the choice says, so the account
    // branch below can never see a null.
    val deviceOnly = accountCounts == null || choice.deviceOnly
    val counts =
        if (deviceOnly) {
            deviceCounts
        } else {
            requireNotNull(accountCounts)
        }
    // A kind counts as included only if the choice asks for it and the chosen source has at least
    // one item of it. For example, a stale includeVoice = true with voiceCount 0 becomes false
    // here.
    val includeVoice = choice.includeVoice && counts.voiceCount > 0
    val includeText = choice.includeText && counts.textCount > 0
    // This reconciled copy is what onCreate receives. The choice itself, with its possibly stale
    // flags, is still the base for onChoiceChange edits, so toggles keep the user's raw intent.
    val normalized =
        choice.copy(
            deviceOnly = deviceOnly,
            includeVoice = includeVoice,
            includeText = includeText,
        )
    // True once loading has finished without an error message. It gates the create button, the
    // download notice and the duration line.
    val loadedAccountComments = !loading && error.isBlank()
    // The trim editor reports interaction through onInteractionChange into this flag, and the
    // create button stays enabled only while it is true. The flag is keyed on sourceDurationMs, so
    // a new source resets it to true.
    val trimInteractive = remember(sourceDurationMs) { mutableStateOf(true) }
    // The trim is resolved only for a positive duration. A resolve that throws yields null instead
    // of crashing the dialog, and a null then reads as an invalid clip.
    val clipBounds = sourceDurationMs.takeIf { it > 0L }?.let { runCatching { choice.trim.resolve(it) }.getOrNull() }
    // The clip must last at least 500 ms, or the whole source when the source is shorter than
    // that. For example, a 10 000 ms source needs a clip of 500 ms or more, while a 300 ms source
    // needs the full 300 ms. A null bound is never valid.
    val clipValid = clipBounds?.durationMs?.let { it >= minOf(500L, sourceDurationMs) } == true
    // The trim counts as changed only for a valid clip that starts after 0 or ends before the
    // source end. A trimmed clip alone is enough to allow creation even with no comment kind
    // selected.
    val trimChanged = clipValid &&
        clipBounds != null &&
        (clipBounds.startMs > 0L || clipBounds.endMs < sourceDurationMs)
    // Create is enabled only when loading succeeded, the trim editor is not mid-interaction, the
    // clip is valid whenever a duration is known, and there is something to produce: at least one
    // comment kind or a changed trim.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    haptics.confirm()
                    onCreate(normalized)
                },
                enabled = loadedAccountComments &&
                    trimInteractive.value &&
                    (sourceDurationMs <= 0L || clipValid) &&
                    (includeVoice || includeText || trimChanged),
            ) { Text("Создать\u00a0видео") }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    haptics.selection()
                    onDismiss()
                },
            ) { Text("Отмена") }
        },
        title = { Text("Поделиться") },
        text = {
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = if (sourceDurationMs > 0L) 480.dp else 360.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The notice that the video will first be fetched from the server appears only
                // after comments have loaded without error.
                if (loadedAccountComments && requiresDownload) {
                    Text(
                        "Сначала загрузим видео с сервера",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Text(
                    text = "MP4 · до 1080p",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Both the preview slot and the trim editor depend on a known source length. The
                // editor is disabled while loading, and each trim edit goes back as a choice copy
                // with only the trim replaced.
                if (sourceDurationMs > 0L) {
                    preview()
                    CommentVideoTrimEditor(
                        durationMs = sourceDurationMs,
                        trim = choice.trim,
                        sourceMarkers = sourceMarkers,
                        onTrimChange = { onChoiceChange(choice.copy(trim = it)) },
                        enabled = !loading,
                        onValidityChange = { trimInteractive.value = it },
                    )
                }
                // Switching sources needs both an account set and device comments. Segment 0 is
                // the account and segment 1 the device. A segment is selected when its index
                // matches deviceOnly.
                if (accountCounts != null && hasDeviceComments) {
                    SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                        listOf("Аккаунт", "На устройстве").forEachIndexed { index, label ->
                            SegmentedButton(
                                selected = deviceOnly == (index == 1),
                                onClick = {
                                    haptics.selection()
                                    onChoiceChange(choice.copy(deviceOnly = index == 1))
                                },
                                shape = SegmentedButtonDefaults.itemShape(index, 2),
                                label = { Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                                enabled = !loading,
                            )
                        }
                    }
                }
                // Loading, error and empty states are exclusive and checked in that order. The
                // kind rows appear only when the chosen source has comments.
                if (loading) {
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = 64.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                        Text(
                            "Загружаем комментарии…",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                } else if (error.isNotBlank()) {
                    // The retry callback fires after the selection haptic. Reloading is left
                    // entirely to the caller.
                    CommentVideoError(error) {
                        haptics.selection()
                        onRetry()
                    }
                } else if (!counts.hasComments) {
                    // An empty source still allows a trimmed clip with no comments, so the message
                    // depends on the trim. A changed trim gets the "without comments" text, a
                    // known duration prompts the user to pick a fragment, and otherwise the dialog
                    // states there are no comments.
                    Text(
                        text =
                            when {
                                trimChanged -> "Без комментариев"
                                sourceDurationMs > 0L -> "Выберите фрагмент"
                                else -> "Нет комментариев"
                            },
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else {
                    // The voice row detail joins the plural-aware count with the total voice
                    // duration. The duration is appended only when there is at least one voice
                    // comment. The row is disabled at zero, and its checkbox shows the reconciled
                    // flag.
                    CommentVideoKindRow(
                        label = "Голосовые",
                        detail =
                            commentVideoCount(counts.voiceCount, "запись", "записи", "записей") +
                                if (counts.voiceCount > 0) " · ${privateNoteTime(counts.voiceDurationMs)}" else "",
                        glyph = Glyph.Mic,
                        checked = includeVoice,
                        enabled = counts.voiceCount > 0,
                        onCheckedChange = {
                            haptics.selection()
                            onChoiceChange(choice.copy(includeVoice = it))
                        },
                    )
                    CommentVideoKindRow(
                        label = "Текстовые",
                        detail = commentVideoCount(counts.textCount, "комментарий", "комментария", "комментариев"),
                        glyph = Glyph.Comment,
                        checked = includeText,
                        enabled = counts.textCount > 0,
                        onCheckedChange = {
                            haptics.selection()
                            onChoiceChange(choice.copy(includeText = it))
                        },
                    )
                    // The hint that comments are shown on a still frame appears only when at least
                    // one kind will actually be rendered.
                    if (includeVoice || includeText) {
                        Text(
                            text = "Комментарии — на стоп-кадре",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                // The estimated output length adds the total voice duration to the clip length
                // when voice is included, and saturates at Long.MAX_VALUE instead of overflowing.
                // For example, a 30 000 ms clip with 12 000 ms of voice shows 42 000 ms. Text
                // comments add no known time here, so the figure is prefixed as a lower bound when
                // text is included.
                if (loadedAccountComments && clipBounds != null && (includeVoice || includeText || trimChanged)) {
                    val outputMs =
                        clipBounds.durationMs.let { base ->
                            val extra = if (includeVoice) counts.voiceDurationMs else 0L
                            if (Long.MAX_VALUE - base >= extra) base + extra else Long.MAX_VALUE
                        }
                    Text(
                        "Длительность: ${
                            if (includeText) "от " else ""
                        }${privateNoteTime(outputMs)}",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        },
        modifier = Modifier.pencilOutline(),
        shape = MaterialTheme.shapes.medium,
        containerColor = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp,
    )
}

/**
 * Result dialog for an export. The preparing and rendering stages go to
 * CommentVideoGenerationDialog, and the function returns. The remaining stages are drawn here: a
 * ready video with its actions and optional upload progress, a failure with retry, and a cancel
 * button for any other stage. The upload, share-link, save and share actions appear only when
 * their callbacks are supplied and, for external routes, when externalSharing is true.
 */
@Composable
fun CommentVideoExportDialog(
    title: String,
    stage: CommentVideoExportStage,
    progress: Float? = null,
    error: String = "",
    outputDurationMs: Long = 0L,
    onCancel: () -> Unit,
    onRetry: () -> Unit,
    onPreview: () -> Unit,
    onShare: () -> Unit,
    onDismiss: () -> Unit,
    onSave: (() -> Unit)? = null,
    onUpload: (() -> Unit)? = null,
    uploading: Boolean = false,
    uploadProgress: Float? = null,
    uploadError: String = "",
    onShareLink: (() -> Unit)? = null,
    timeline: List<CommentVideoTimelineSpan> = emptyList(),
    externalSharing: Boolean = true,
) {
    // This early return means that everything below runs only for stages other than Preparing and
    // Rendering.
    if (
        stage == CommentVideoExportStage.Preparing ||
        stage == CommentVideoExportStage.Rendering
    ) {
        CommentVideoGenerationDialog(
            title = title,
            stage = stage,
            progress = progress,
            onCancel = onCancel,
            onMinimize = onDismiss,
        )
        return
    }
    val haptics = rememberUiHaptics()
    val fontScale = LocalDensity.current.fontScale
    val active = stage == CommentVideoExportStage.Preparing || stage == CommentVideoExportStage.Rendering
    // While an upload runs the dialog is locked. Tapping outside does not dismiss it and the close
    // button is hidden, so the user can only hide the upload view through onCancel.
    val locked = active || uploading
    // A progress value that is NaN or infinite is treated as unknown. Finite values are clamped to
    // 0..1, so 1.4 shows as 100%.
    val progressFraction = progress?.takeIf { it.isFinite() }?.coerceIn(0f, 1f)
    AlertDialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(dismissOnClickOutside = !locked),
        confirmButton = {
            when (stage) {
                // The ready confirm slot takes the first option that applies. A running upload
                // gets a hide button that calls onCancel. Otherwise the order is: a share-link
                // button when external sharing is on, an upload button when onUpload exists, and a
                // plain file share when external sharing is on. With none of these there is no
                // confirm button.
                CommentVideoExportStage.Ready -> {
                    when {
                        uploading -> {
                            TextButton(
                                onClick = {
                                    haptics.selection()
                                    onCancel()
                                },
                            ) { Text("Скрыть") }
                        }
                        externalSharing && onShareLink != null ->
                            Button(
                                onClick = {
                                    haptics.confirm()
                                    onShareLink()
                                },
                            ) { Text("Поделиться") }

                        onUpload != null ->
                            Button(
                                onClick = {
                                    haptics.confirm()
                                    onUpload()
                                },
                            ) {
                                Symbol(
                                    Glyph.Upload,
                                    modifier = Modifier.size(20.dp),
                                )
                                Spacer(Modifier.width(8.dp))
                                Text(
                                    when {
                                        // After a failed upload the same button retries. Without
                                        // an error its label depends on the mode: creating a link
                                        // when sharing externally, sending to the server
                                        // otherwise.
                                        uploadError.isNotBlank() -> "Повторить"
                                        externalSharing -> "Создать ссылку"
                                        else -> "Отправить на сервер"
                                    },
                                )
                            }

                        externalSharing ->
                            Button(
                                onClick = {
                                    haptics.confirm()
                                    onShare()
                                },
                            ) { Text("Поделиться файлом") }
                    }
                }

                // The failed stage offers retry as its confirm action. The message itself appears
                // in the body below.
                CommentVideoExportStage.Failed ->
                    Button(
                        onClick = {
                            haptics.selection()
                            onRetry()
                        },
                    ) { Text("Повторить") }

                else ->
                    TextButton(
                        onClick = {
                            haptics.selection()
                            onCancel()
                        },
                    ) { Text("Отмена") }
            }
        },
        dismissButton = {
            if (!locked) {
                // The close button appears only while the dialog is unlocked, matching the
                // outside-tap rule set in the dialog properties.
                TextButton(
                    onClick = {
                        haptics.selection()
                        onDismiss()
                    },
                ) { Text("Закрыть") }
            }
        },
        title = {
            Text(
                if (stage == CommentVideoExportStage.Ready) "Видео готово" else if (stage == CommentVideoExportStage.Failed) "Не удалось создать видео" else "Создаём видео",
                style = MaterialTheme.typography.titleLarge,
            )
        },
        text = {
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = 320.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                when (stage) {
                    CommentVideoExportStage.Preparing,
                    CommentVideoExportStage.Rendering,
                    -> {
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = if (stage == CommentVideoExportStage.Preparing) "Подготовка" else "Обработка",
                                modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            progressFraction?.let {
                                Text("${(it * 100f).roundToInt()}%", style = MaterialTheme.typography.labelMedium)
                            }
                        }
                        if (progressFraction == null) {
                            LinearProgressIndicator(Modifier.fillMaxWidth())
                        } else {
                            LinearProgressIndicator(progress = { progressFraction }, modifier = Modifier.fillMaxWidth())
                        }
                    }

                    CommentVideoExportStage.Ready -> {
                        // The output duration label and the timeline come from the caller. The
                        // label is hidden for a non-positive length, and the timeline is drawn
                        // only when it has spans.
                        if (outputDurationMs > 0L) {
                            Text(
                                text = privateNoteTime(outputDurationMs),
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        if (timeline.isNotEmpty()) {
                            CommentVideoTimeline(outputDurationMs, timeline)
                        }
                        if (uploading)
                            {
                                // Upload progress gets the same treatment as render progress:
                                // non-finite values show an indeterminate bar, and finite values
                                // are clamped and shown as a rounded percentage.
                                val uploadFraction = uploadProgress?.takeIf { it.isFinite() }?.coerceIn(0f, 1f)
                                Row(
                                    Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    Text("На сервер", style = MaterialTheme.typography.bodySmall)
                                    uploadFraction?.let {
                                        Text("${(it * 100f).roundToInt()}%", style = MaterialTheme.typography.labelMedium)
                                    }
                                }
                                if (uploadFraction == null) {
                                    LinearProgressIndicator(Modifier.fillMaxWidth())
                                } else {
                                    LinearProgressIndicator(progress = { uploadFraction }, modifier = Modifier.fillMaxWidth())
                                }
                            }
                        // The upload error stays visible under the actions, trimmed to three
                        // lines. The confirm button then offers a retry.
                        if (uploadError.isNotBlank()) {
                            Text(
                                uploadError,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                maxLines = 3,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        // Preview stands alone when there is no save callback or external sharing
                        // is off. Otherwise preview and save appear together, and none of these
                        // actions is enabled during an upload.
                        if (onSave == null || !externalSharing) {
                            CommentVideoReadyAction(
                                label = "Просмотр",
                                glyph = Glyph.Play,
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !uploading,
                            ) {
                                haptics.selection()
                                onPreview()
                            }
                        } else {
                            BoxWithConstraints(Modifier.fillMaxWidth()) {
                                // The side-by-side layout needs 288 dp scaled by the font scale.
                                // At fontScale 1.3 the threshold is 374.4 dp, and anything
                                // narrower stacks the two buttons.
                                val stackedButtons = maxWidth < 288.dp * fontScale
                                if (stackedButtons) {
                                    Column(
                                        verticalArrangement = Arrangement.spacedBy(8.dp),
                                        horizontalAlignment = Alignment.Start,
                                    ) {
                                        CommentVideoReadyAction(
                                            label = "Просмотр",
                                            glyph = Glyph.Play,
                                            modifier = Modifier.fillMaxWidth(),
                                            enabled = !uploading,
                                        ) {
                                            haptics.selection()
                                            onPreview()
                                        }
                                        CommentVideoReadyAction(
                                            label = "Сохранить",
                                            glyph = Glyph.Download,
                                            modifier = Modifier.fillMaxWidth(),
                                            enabled = !uploading,
                                        ) {
                                            haptics.selection()
                                            onSave()
                                        }
                                    }
                                } else {
                                    Row(
                                        Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                                        verticalAlignment = Alignment.Top,
                                    ) {
                                        CommentVideoReadyAction(
                                            label = "Просмотр",
                                            glyph = Glyph.Play,
                                            modifier = Modifier.weight(1f),
                                            enabled = !uploading,
                                        ) {
                                            haptics.selection()
                                            onPreview()
                                        }
                                        CommentVideoReadyAction(
                                            label = "Сохранить",
                                            glyph = Glyph.Download,
                                            modifier = Modifier.weight(1f),
                                            enabled = !uploading,
                                        ) {
                                            haptics.selection()
                                            onSave()
                                        }
                                    }
                                }
                            }
                        }
                        // When the confirm slot is taken by a link or upload button, plain file
                        // sharing is still reachable through this secondary action. It calls
                        // onShare.
                        if (externalSharing && (onUpload != null || onShareLink != null)) {
                            CommentVideoReadyAction(
                                label = "Отправить файл",
                                glyph = Glyph.Share,
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !uploading,
                            ) {
                                haptics.selection()
                                onShare()
                            }
                        }
                    }

                    CommentVideoExportStage.Failed -> {
                        // A blank error falls back to a generic prompt to try again. Long messages
                        // are cut at four lines.
                        Text(
                            text = error.ifBlank { "Попробуйте ещё раз" },
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 4,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        },
        modifier = Modifier.pencilOutline(),
        shape = MaterialTheme.shapes.medium,
        containerColor = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp,
    )
}

/**
 * Outlined action with an icon and a one-line label. Its minimum height of 48 dp keeps it a
 * comfortable touch target. The caller supplies width behavior through the modifier: fillMaxWidth
 * when stacked, weight when in a row.
 */
@Composable
private fun CommentVideoReadyAction(
    label: String,
    glyph: Glyph,
    modifier: Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = 48.dp),
        enabled = enabled,
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Symbol(glyph, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(8.dp))
        Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * A selectable card for one comment kind. The whole row is the toggle, with checkbox semantics, so
 * taps anywhere flip it and accessibility services read it as a checkbox. When disabled, the row
 * ignores taps.
 */
@Composable
private fun CommentVideoKindRow(
    label: String,
    detail: String,
    glyph: Glyph,
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth().pencilOutline(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        // Padding is applied after toggleable, so the click area and ripple cover the full row,
        // including the padding. The end padding is small because the checkbox supplies its own
        // spacing.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .toggleable(value = checked, enabled = enabled, role = Role.Checkbox, onValueChange = onCheckedChange)
                    .padding(start = 12.dp, end = 4.dp)
                    .heightIn(min = 60.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Symbol(
                glyph,
                modifier = Modifier.size(22.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Column(Modifier.weight(1f).padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(label, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    detail,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The checkbox is passed no callback and only displays the state. Clicks are handled
            // by the row's toggleable, so a single tap never toggles twice.
            Checkbox(checked = checked, onCheckedChange = null, enabled = enabled)
        }
    }
}

/**
 * Inline error row for the setup dialog. It shows an icon, a message of up to three lines that
 * takes the free width, and a retry button. The retry button calls onRetry directly; the caller
 * adds haptics.
 */
@Composable
private fun CommentVideoError(
    message: String,
    onRetry: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Symbol(Glyph.Error, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(
            message,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
        TextButton(onClick = onRetry) { Text("Повторить") }
    }
}

/**
 * Returns the count followed by the Russian word form for it, chosen by the last two digits. For
 * example: 1 and 21 take one, 3 and 44 take few, and 0, 5, 11, 12 and 111 take many.
 */
private fun commentVideoCount(
    count: Int,
    one: String,
    few: String,
    many: String,
): String {
    // Remainders 11 through 14 take many before the last digit is checked, so 12 is many even
    // though it ends in 2. A negative count gives a negative remainder in Kotlin and therefore
    // falls through to many.
    val word =
        when (count % 100) {
            in 11..14 -> many
            else ->
                when (count % 10) {
                    1 -> one
                    in 2..4 -> few
                    else -> many
                }
        }
    return "$count $word"
}

// Slot contents shared by the comment video share dialogs.

internal val emptyContent: @Composable () -> Unit = {
}

/**
 * No RowScope receiver, so it fits plain slots such as a dialog title.
 */
internal val commentsTitle: @Composable () -> Unit = {
    Text(
        "\u0421 \u043a\u043e\u043c\u043c\u0435\u043d\u0442\u0430\u0440\u0438\u044f\u043c\u0438",
        style = MaterialTheme.typography.titleLarge
    )
}

/**
 * RowScope receiver fits Material3 button content slots; as a top-level val the lambda is built
 * once and shared by all callers.
 */
internal val createVideoButtonContent: @Composable RowScope.() -> Unit = {
    Text("\u0421\u043e\u0437\u0434\u0430\u0442\u044c \u0432\u0438\u0434\u0435\u043e")
}

/**
 * Same text as cancelButtonContent (ComposableSingletonsServersScreen.kt), but a separate value: editing one leaves the other as is.
 */
internal val shareCancelButtonContent: @Composable RowScope.() -> Unit = {
    Text("\u041e\u0442\u043c\u0435\u043d\u0430")
}

/**
 * The 20dp icon and 8dp gap match sendFileButtonContent; change both together.
 */
internal val shareLinkButtonContent: @Composable RowScope.() -> Unit = {
    Symbol(Glyph.Link, modifier = Modifier.size(20.dp))
    Spacer(Modifier.width(8.dp))
    Text("\u041f\u043e\u0434\u0435\u043b\u0438\u0442\u044c\u0441\u044f \u0441\u0441\u044b\u043b\u043a\u043e\u0439")
}

internal val sendFileButtonContent: @Composable RowScope.() -> Unit = {
    Symbol(Glyph.Share, modifier = Modifier.size(20.dp))
    Spacer(Modifier.width(8.dp))
    Text("\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u0444\u0430\u0439\u043b")
}

internal val retryButtonContent: @Composable RowScope.() -> Unit = {
    Text("\u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u044c")
}

internal val retryCancelButtonContent: @Composable RowScope.() -> Unit = {
    Text("\u041e\u0442\u043c\u0435\u043d\u0430")
}

internal val closeButtonContent: @Composable RowScope.() -> Unit = {
    Text("\u0417\u0430\u043a\u0440\u044b\u0442\u044c")
}

internal val errorRetryButtonContent: @Composable RowScope.() -> Unit = {
    Text("\u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u044c")
}
