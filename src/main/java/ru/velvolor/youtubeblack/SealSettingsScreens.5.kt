package ru.velvolor.youtubeblack

import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch

@Composable
fun SealDirectorySettings(
    scrollState: ScrollState,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val settingsState = rememberSealSettings()
    val preferences = settingsState.value
    val scope = rememberCoroutineScope()
    // Holds the directory kind while the system picker is open, because the result callback only
    // receives the URI. It is saveable so it survives activity recreation during the pick.
    val pendingDirectory = rememberSaveable { mutableStateOf<DownloadDirectory?>(null) }
    // Non-null while the explanation dialog is shown for that kind. It is cleared on every dialog
    // exit.
    val selectedDirectory = rememberSaveable { mutableStateOf<DownloadDirectory?>(null) }
    val showError = rememberSaveable { mutableStateOf(false) }
    // Not saveable, so an access error message is lost on recreation.
    val errorMessage = remember { mutableStateOf("") }

    // Stores the picked folder URI in the preference that belongs to the directory kind.
    fun save(directory: DownloadDirectory, path: String) {
        settingsState.change {
            when (directory) {
                DownloadDirectory.Video -> it.copy(videoDirectory = path)
                DownloadDirectory.Audio -> it.copy(audioDirectory = path)
                DownloadDirectory.Command -> it.copy(commandDirectory = path)
            }
        }
    }

    // Short display name of a tree URI: the last segment of its document id.
    fun folderLabel(path: String): String =
        if (path.isBlank()) {
            "По умолчанию"
        } else {
            // getTreeDocumentId throws for URIs that are not trees, so any failure falls back to
            // "Выбрана папка". For example, "primary:Download/Video" gives "Video" and
            // "primary:Movies" gives "Movies".
            runCatching {
                DocumentsContract.getTreeDocumentId(Uri.parse(path))
                    .substringAfterLast('/')
                    .substringAfterLast(':')
            }.getOrNull()
                .orEmpty()
                .ifBlank { "Выбрана папка" }
        }

    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocumentTree(),
        onResult = { uri ->
            val directory = pendingDirectory.value
            pendingDirectory.value = null
            if (uri != null && directory != null) {
                try {
                    // A persistable grant keeps read and write access to the tree after restarts.
                    // If Android refuses, nothing is saved and the previous folder stays.
                    context.contentResolver.takePersistableUriPermission(
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                    )
                    val path = uri.toString()
                    save(directory, path)
                    errorMessage.value = ""
                } catch (e: SecurityException) {
                    errorMessage.value = "Android не предоставил доступ к папке"
                }
            }
        },
    )

    SealSettingsPage(
        title = SettingsDestination.Directory.title,
        scrollState = scrollState,
        onBack = onBack,
    ) {
        SettingsSectionHeading("Папки сохранения")
        SettingsSection {
            DirectoryRow(
                glyph = Glyph.Play,
                title = "Папка для видео",
                subtitle = folderLabel(preferences.videoDirectory),
                selected = preferences.videoDirectory,
                onPick = {
                    selectedDirectory.value = DownloadDirectory.Video
                },
                onClear = {
                    settingsState.change {
                        // An empty path means the default folder and is shown as "По умолчанию".
                        it.copy(videoDirectory = "")
                    }
                },
            )
            SettingsInsetDivider()
            DirectoryRow(
                glyph = Glyph.Music,
                title = "Папка для аудио",
                subtitle = folderLabel(preferences.audioDirectory),
                selected = preferences.audioDirectory,
                onPick = {
                    selectedDirectory.value = DownloadDirectory.Audio
                },
                onClear = {
                    settingsState.change {
                        it.copy(audioDirectory = "")
                    }
                },
            )
            SettingsInsetDivider()
            // The command folder subtitle shows the stored string as is, not through folderLabel.
            DirectoryRow(
                glyph = Glyph.Folder,
                title = "Папка для аудио/видео команд",
                subtitle = preferences.commandDirectory.ifBlank {
                    "Относительные пути или пустое поле — от папки видео"
                },
                selected = preferences.commandDirectory,
                onPick = {
                    selectedDirectory.value = DownloadDirectory.Command
                },
                onClear = {
                    settingsState.change { it.copy(commandDirectory = "") }
                },
            )
        }
        if (errorMessage.value.isNotBlank()) {
            SettingsSection {
                Text(errorMessage.value)
            }
        }
        // Opens the cache-clearing confirmation below.
        TextButton(onClick = { showError.value = true }) {
            Text("Очистка кэша")
        }
    }

    selectedDirectory.value?.let { directory ->
        AlertDialog(
            onDismissRequest = { selectedDirectory.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingDirectory.value = directory
                        selectedDirectory.value = null
                        launcher.launch(null)
                    },
                ) {
                    Text("Выбрать")
                }
            },
            dismissButton = {
                Row {
                    TextButton(
                        onClick = {
                            settingsState.change { it.copy(infoDialogDismissed = true) }
                            selectedDirectory.value = null
                        },
                    ) {
                        Text("Не показывать")
                    }
                    TextButton(onClick = { selectedDirectory.value = null }) {
                        Text("Отмена")
                    }
                }
            },
            title = { Text(directory.dialogTitle) },
            text = {
                Text("Android попросит выбрать папку и даст приложению доступ.")
            },
        )
    }

    if (showError.value) {
        AlertDialog(
            onDismissRequest = { showError.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            // The dialog stays open until clearCache returns, and any folder
                            // access error is cleared with it.
                            context.clearCache()
                            errorMessage.value = ""
                            showError.value = false
                        }
                    },
                ) {
                    Text("Ок")
                }
            },
            dismissButton = {
                TextButton(onClick = { showError.value = false }) {
                    Text("Отмена")
                }
            },
            title = { Text("Очистка кэша") },
            text = { Text("Вы действительно хотите очистить кэш и удалить все временные файлы?") },
        )
    }
}
