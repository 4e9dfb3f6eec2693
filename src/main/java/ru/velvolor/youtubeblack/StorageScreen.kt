/*
 * Shows a storage settings page that breaks down on-phone space, lets the user set the preview
 * cache limit, and lets them clear the cache, remove offline copies or remove the subtitle model.
 * StorageScreen owns the state. It collects several library, job and playback flows, loads a
 * StorageSnapshot on the IO dispatcher, and passes plain values and callbacks into
 * StorageOverview, which only draws rows and forwards clicks. Every destructive action goes
 * through perform. perform allows one action at a time, shows a blocking progress dialog, and
 * always reloads the snapshot afterwards, so the page's numbers follow each change.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import android.text.format.Formatter
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.foundation.ScrollState

@Composable
fun StorageScreen(
    scrollState: ScrollState,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val haptics = rememberUiHaptics()
    val scope = rememberCoroutineScope()
    val videos by VideoLibrary.videos.collectAsState()
    val transfer by CloudLibrary.transfer.collectAsState()
    val download by VideoLibrary.download.collectAsState()
    val subtitle by SubtitleJobs.state.collectAsState()
    val music by MusicPlayback.state.collectAsState()
    val autoSeeder by AutoSeeder.state.collectAsState()
    val seedingCount by StorageActivity.videos.collectAsState()
    val catalog by CloudLibrary.catalogue.collectAsState()
    val appUpdate by AppUpdater.active.collectAsState()
    var snapshot by remember { mutableStateOf<StorageSnapshot?>(null) }
    var limitMb by remember { mutableIntStateOf(ThumbnailCache.limitMb(context)) }
    var working by remember { mutableStateOf(false) }
    var confirm by remember { mutableStateOf<String?>(null) }
    var message by remember { mutableStateOf("") }
    var error by remember { mutableStateOf(false) }
    var limitSheet by remember { mutableStateOf(false) }
    // True while any playback, download, transfer, subtitle, seeding or update work is active.
    // Both the overview's remove actions and the confirm button check it, so nothing is deleted
    // while another part of the app may be using it. VideoLibrary.transferBusy is read with get()
    // rather than collected, so its value is only sampled when this composable recomposes.
    val removeBusy = download.busy || transfer.busy || subtitle.busy ||
        music.id.isNotBlank() || autoSeeder.enabled || autoSeeder.running ||
        seedingCount > 0 || appUpdate || VideoLibrary.transferBusy.get()
    // Replaces the whole snapshot after it is computed on the IO dispatcher. Until the first call
    // finishes, snapshot stays null and the overview shows placeholders.
    suspend fun refresh() {
        snapshot = withContext(Dispatchers.IO) { StorageManager.snapshot(context) }
    }
    // Runs one action at a time. It returns early while working is true, so double taps are
    // ignored. It also clears the previous message and closes any open confirmation dialog before
    // launching. The action's returned string becomes the status message.
    fun perform(action: suspend () -> String) {
        if (working) return
        haptics.confirm()
        working = true
        message = ""
        confirm = null
        scope.launch {
            try {
                message = action()
                error = false
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = true
                // The fallback text is used when the exception has no message.
                message = e.message ?: "Не удалось выполнить действие"
            } finally {
                working = false
                refresh()
            }
        }
    }
    // The snapshot is reloaded whenever the video list or catalogue changes, or when a transfer,
    // download or subtitle job starts or stops, because each of these can change on-disk sizes.
    LaunchedEffect(videos, transfer.busy, download.busy, subtitle.busy, catalog) {
        refresh()
    }
    // An empty handler that consumes the back gesture while an action runs, so the screen cannot
    // be left mid-operation.
    BackHandler(enabled = working) { }
    StorageOverview(
        scrollState = scrollState,
        snapshot = snapshot,
        previewLimitMb = limitMb,
        inUse = removeBusy,
        working = working,
        message = message,
        error = error,
        onBack = { if (!working) onBack() },
        onPreviewLimit = {
            haptics.selection()
            limitSheet = true
        },
        onClearCache = {
            perform { freedSpaceLabel(context) }
        },
        onRemoveOffline = {
            haptics.selection()
            confirm = "offline"
        },
        onRemoveModel = {
            haptics.selection()
            confirm = "model"
        },
    )
    if (limitSheet) {
        val limits = ThumbnailCache.limits
        SettingsChoiceSheet(
            title = "Лимит превью",
            options = limits,
            selected = limitMb,
            label = { "$it МБ" },
            onSelect = { value ->
                haptics.selection()
                limitSheet = false
                limitMb = value
                scope.launch { applyCacheLimit(context, value, ::refresh) }
            },
            onDismiss = { limitSheet = false },
        )
    }
    // confirm holds which removal is pending: "offline", or any other non-null value for the
    // subtitle model. Null means no dialog.
    confirm?.let { kind ->
        AlertDialog(
            onDismissRequest = { confirm = null },
            confirmButton = {
                TextButton(
                    enabled = !working && !removeBusy,
                    onClick = {
                        // Only the exact string "offline" picks offline copies; every other kind
                        // removes the subtitle model.
                        perform { removeSelected(kind, context) }
                    },
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                ) { Text("Удалить") }
            },
            dismissButton = {
                TextButton(onClick = { confirm = null }) { Text("Отмена") }
            },
            title = {
                Text(
                    if (kind == "offline") "Удалить копии с телефона?" else "Удалить модель?"
                )
            },
            text = {
                Text(
                    if (kind == "offline") "Удалятся только копии с телефона. Файлы на сервере сохранятся."
                    else "Для создания субтитров модель потребуется скачать снова.",
                )
            },
            containerColor = MaterialTheme.colorScheme.surface,
            tonalElevation = 0.dp,
            shape = MaterialTheme.shapes.medium,
            modifier = Modifier.pencilOutline(),
        )
    }
    // A modal dialog that cannot be dismissed. It has no buttons, and back press and outside taps
    // are turned off. It stays on screen exactly as long as working is true.
    if (working) {
        AlertDialog(
            onDismissRequest = { },
            properties = DialogProperties(
                dismissOnBackPress = false,
                dismissOnClickOutside = false,
            ),
            confirmButton = { },
            title = null,
            text = {
                Column(modifier = Modifier.fillMaxWidth()) {
                    Text("Выполняется действие", style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(16.dp))
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(12.dp))
                    Text("Подождите несколько секунд.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            },
            containerColor = MaterialTheme.colorScheme.surface,
            tonalElevation = 0.dp,
            shape = MaterialTheme.shapes.medium,
            modifier = Modifier.pencilOutline(),
        )
    }
}

/**
 * Stateless layout for the storage page. While snapshot is null, every amount shows a placeholder
 * and all removal actions stay disabled.
 */
@Composable
fun StorageOverview(
    scrollState: ScrollState,
    snapshot: StorageSnapshot?,
    previewLimitMb: Int,
    inUse: Boolean,
    working: Boolean,
    message: String,
    error: Boolean,
    onBack: () -> Unit,
    onPreviewLimit: () -> Unit,
    onClearCache: () -> Unit,
    onRemoveOffline: () -> Unit,
    onRemoveModel: () -> Unit,
) {
    val context = LocalContext.current
    // Removal needs loaded sizes, no running action and no busy subsystem. The preview limit row
    // only checks working, so the limit can change even while other work is busy.
    val canRemove = snapshot != null && !working && !inUse
    SealSettingsPage("Хранилище", scrollState, onBack) {
        SettingsSection(title = "На телефоне") {
            StorageAmount(
                title = "Видео",
                glyph = Glyph.Library,
                value = amount(context, snapshot?.video),
            )
            SettingsInsetDivider()
            StorageAmount(
                title = "Музыка",
                glyph = Glyph.Music,
                value = amount(context, snapshot?.music),
            )
            // The unfinished-downloads row is always shown while loading, so the layout does not
            // jump. Once loaded, it stays only when partial is above zero.
            if (snapshot == null || snapshot.partial > 0L) {
                SettingsInsetDivider()
                StorageAmount(
                    title = "Незавершённые",
                    glyph = Glyph.Download,
                    value = amount(context, snapshot?.partial),
                )
            }
            SettingsInsetDivider()
            StorageAmount(
                title = "Кэш",
                glyph = Glyph.Storage,
                value = amount(context, snapshot?.cache),
            )
            // After loading, the model row stays if the model takes space or is reported
            // installed, so an installed model showing zero bytes is still listed.
            if (snapshot == null || snapshot.model > 0L || snapshot.modelInstalled) {
                SettingsInsetDivider()
                StorageAmount(
                    title = "Модель субтитров",
                    glyph = Glyph.Subtitles,
                    value = amount(context, snapshot?.model),
                )
            }
            SettingsInsetDivider()
            StorageAmount(
                title = "Свободно",
                glyph = Glyph.Phone,
                value = amount(context, snapshot?.free),
            )
        }
        SettingsSection(title = "Кэш") {
            SettingsItem(
                title = "Лимит превью",
                glyph = Glyph.Library,
                value = "$previewLimitMb МБ",
                enabled = !working,
                onClick = onPreviewLimit,
            )
            SettingsInsetDivider()
            SettingsItem(
                title = "Очистить кэш",
                glyph = Glyph.Delete,
                enabled = canRemove && (snapshot?.cache ?: 0L) > 0L,
                onClick = onClearCache,
            )
        }
        // The whole free-space section appears only after loading, and only if there is at least
        // one removable offline copy or an installed model.
        if (snapshot != null && (snapshot.removable > 0 || snapshot.modelInstalled)) {
            SettingsSection(title = "Освободить место") {
                if (snapshot.removable > 0) {
                    SettingsItem(
                        title = "Удалить офлайн-копии",
                        glyph = Glyph.Phone,
                        subtitle = "На сервере есть копии: ${snapshot.removable}",
                        enabled = canRemove,
                        onClick = onRemoveOffline,
                    )
                }
                // The divider is drawn only when both actions are present, so a single item never
                // has a stray separator.
                if (snapshot.removable > 0 && snapshot.modelInstalled) {
                    SettingsInsetDivider()
                }
                if (snapshot.modelInstalled) {
                    SettingsItem(
                        title = "Удалить модель субтитров",
                        glyph = Glyph.Subtitles,
                        enabled = canRemove,
                        onClick = onRemoveModel,
                    )
                }
            }
        }
        // Explains why removal is disabled. It is hidden while an action runs, because the
        // progress dialog already covers that state.
        if (inUse && !working) {
            Text(
                text = "Для очистки остановите плеер, раздачу и текущие задачи.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 4.dp),
            )
        }
        if (message.isNotBlank()) {
            Text(
                text = message,
                style = MaterialTheme.typography.bodySmall,
                color = if (error) MaterialTheme.colorScheme.error
                else MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 4.dp),
            )
        }
    }
}

@Composable
private fun StorageAmount(title: String, glyph: Glyph, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Symbol(
            glyph = glyph,
            modifier = Modifier.size(22.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            text = value,
            modifier = Modifier.widthIn(max = 100.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Turns a byte count into short text using the platform's locale-aware file size formatter. A null
 * count, meaning sizes are not loaded yet, becomes the "…" placeholder. The same placeholder is
 * used if the formatter returns null.
 */
private fun amount(context: Context, bytes: Long?) = when (bytes) {
    null -> "…"
    else -> Formatter.formatShortFileSize(context, bytes) ?: "…"
}

private suspend fun removeSelected(kind: String, context: Context): String =
    withContext(Dispatchers.IO){
        // Any other kind removes the speech model.
        if(kind=="offline") {
            val count=StorageManager.removeOfflineCopies(context)
            "Удалено копий: $count"
        }else{
            // A failed removal throws IllegalStateException with this message instead of returning
            // a label.
            check(StorageManager.removeSpeechModel(context)){ "Не удалось удалить модель" }
            "Модель удалена"
        }
    }

private suspend fun freedSpaceLabel(context: Context):String {
    val freed=withContext(Dispatchers.IO){ StorageManager.clearCache(context) }
    return "Освобождено "+Formatter.formatShortFileSize(context, freed)
}

private suspend fun applyCacheLimit(
    context: Context,
    megabytes: Int,
    refresh: suspend () -> Unit
) {
    withContext(Dispatchers.IO){ ThumbnailCache.setLimit(context, megabytes) }
    // Refreshes only after the limit is applied, so the snapshot shows its effect.
    refresh()
}
