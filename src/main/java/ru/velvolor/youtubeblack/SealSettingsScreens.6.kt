package ru.velvolor.youtubeblack

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteSweep
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Matches the yt-dlp fields that are allowed in an output template, with an optional width.
private val outputFields =
    Regex("%\\((?:title|id|ext|uploader|playlist|upload_date|duration|extractor)\\)(?:\\.\\d{1,3})?[sBd]")

/**
 * Accepts only templates ending in ".%(ext)s", at most 256 characters, whose every '%' belongs to
 * a listed field. For example, "%(title).50s.%(ext)s" passes, while "%(title)s 100%.%(ext)s" and
 * "%(views)s.%(ext)s" fail because a '%' remains after the known fields are removed.
 */
internal fun isSealOutputTemplate(value: String): Boolean {
    return value.endsWith(".%(ext)s") &&
        value.length <= 256 &&
        !value.replace(outputFields, "").contains('%')
}

@Composable
private fun ColumnScope.DirectorySettingsSection(
    preferences: SealPreferences,
    state: SealSettingsState,
    cleanupDialog: MutableState<Boolean>,
    tempSummary: MutableState<String>
) {
    // Both preset options pass isSealOutputTemplate.
    SealTextItem(
        title = "Шаблон имени файла",
        icon = Glyph.Edit,
        value = preferences.outputTemplate,
        placeholder = "Шаблон yt-dlp",
        options = listOf("%(title)s [%(id)s].%(ext)s", "%(title)s.%(ext)s"),
        supportingText = "Доступные поля: %(title)s, %(id)s, %(ext)s, %(uploader)s, %(playlist)s, %(upload_date)s, %(duration)s, %(extractor)s.",
        isValid = ::isSealOutputTemplate,
        onValue = { template -> state.change { it.copy(outputTemplate = template) } }
    )
    SettingsInsetDivider()
    SettingsSwitchItem(
        title = "Упрощать имена файлов",
        icon = Glyph.Storage,
        checked = preferences.restrictFilenames,
        summary = "Ограничение имён yt-dlp для совместимости",
        onChange = { enabled -> state.change { it.copy(restrictFilenames = enabled) } }
    )
    SettingsInsetDivider()
    // A blank size becomes null, so no empty summary line is shown.
    SettingsActionItem(
        title = "Очистить временные файлы",
        icon = Glyph.Delete,
        summary = tempSummary.value.ifBlank { null },
        onClick = { cleanupDialog.value = true }
    )
}

@Composable
private fun DirectoryChoice(
    directory: DownloadDirectory,
    pendingDirectory: MutableState<DownloadDirectory?>,
    currentDirectory: MutableState<DownloadDirectory?>,
    treeLauncher: ManagedActivityResultLauncher<Uri?, Uri?>,
    onDirectory: (DownloadDirectory, String) -> Unit
) {
    // Confirm stores the directory in currentDirectory before launching the tree picker, so the
    // picker result can be matched to it. Dismiss passes an empty string for this directory. Both
    // buttons clear pendingDirectory first, which closes the dialog.
    AlertDialog(
        onDismissRequest = { pendingDirectory.value = null },
        icon = { Icon(Icons.Outlined.FolderOpen, contentDescription = null) },
        title = { Text(directory.label) },
        confirmButton = {
            TextButton(
                onClick = {
                    pendingDirectory.value = null
                    currentDirectory.value = directory
                    treeLauncher.launch(null)
                }
            ) { Text("Выбрать") }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    pendingDirectory.value = null
                    onDirectory(directory, "")
                }
            ) { Text("Сбросить") }
        }
    )
}

@Composable
private fun CleanupTempFilesDialog(
    scope: CoroutineScope,
    cleanupDialog: MutableState<Boolean>,
    context: Context,
    temporarySize: MutableState<String>
) {
    // Confirm closes the dialog before starting cleanup, and the work runs in the caller's scope
    // rather than inside the dialog.
    AlertDialog(
        onDismissRequest = { cleanupDialog.value = false },
        icon = { Icon(Icons.Outlined.DeleteSweep, contentDescription = null) },
        title = { Text("Очистить временные файлы?") },
        text = {
            Text("YouTube Black не будет открыт: приложение удалит загрузки в обоих секторах, кэш SealSE, временные папки SABR/SSAI, GVS cookies и отладочные файлы yt-dlp.")
        },
        confirmButton = {
            TextButton(
                onClick = {
                    cleanupDialog.value = false
                    scope.launch { cleanupTempFilesWithoutSdkDialog(context, temporarySize) }
                }
            ) { Text("Очистить") }
        },
        dismissButton = {
            TextButton(onClick = { cleanupDialog.value = false }) { Text("Отмена") }
        }
    )
}

/**
 * The size is read only after cleanup finishes, so the summary shows what is left rather than the
 * old total.
 */
private suspend fun cleanupTempFilesWithoutSdkDialog(
    context: Context,
    temporarySize: MutableState<String>
) {
    cleanupSealEngineTempFiles(context)
    temporarySize.value = sealEngineTempSize(context)
}
