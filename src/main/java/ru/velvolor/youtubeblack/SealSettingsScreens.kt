/*
 * Builds the Compose settings pages for general, directory, format and network options, plus the
 * shared choice and text-edit rows they use. Each page gets a SealSettingsState through
 * rememberSealSettings, reads the current SealPreferences from its value, and writes changes by
 * passing a copy-transform to change. Apart from that, the rows only track whether their own sheet
 * or dialog is open. Work that touches files or the downloader runs on the page's coroutine scope:
 * yt-dlp updates, archive load and save, cache clearing and temp cleanup. Blocking calls in that
 * work move to Dispatchers.IO, and results come back through MutableState objects the page owns.
 * Picking a folder takes a confirmation dialog, then the system tree picker, and the result is
 * stored as a persisted URI string.
 */
package ru.velvolor.youtubeblack

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Error
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.Share
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import android.content.Context
import android.util.Log
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import com.yausername.youtubedl_android.YoutubeDL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import android.net.Uri
import android.provider.DocumentsContract
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.material.icons.outlined.DeleteSweep
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material3.Icon
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

// Matches yt-dlp output template fields such as %(title)s or %(duration).3d.
private val outputFields = Regex("%\\((?:title|id|ext|uploader|playlist|upload_date|duration|extractor)\\)(?:\\.\\d{1,3})?[sBd]")

/**
 * Keyed on the context, so the same SealSettingsState is reused across recompositions and rebuilt
 * only when the composition's Context changes; each page calls this itself, so every call site
 * holds its own state object.
 */
@Composable
internal fun rememberSealSettings(): SealSettingsState {
    val context = LocalContext.current
    return remember(context) { SealSettingsState(context) }
}

/**
 * General settings page: owns the states shared between its sections and the archive editor
 * dialog, including the notification permission launcher whose result updates both the granted
 * flag and the notifications preference.
 */
@Composable
fun SealGeneralSettings(
    scrollState: ScrollState,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val state = rememberSealSettings()
    val value = state.value
    // Scope tied to this page, so coroutines launched for the yt-dlp update or the archive are
    // cancelled when the page leaves composition.
    val scope = rememberCoroutineScope()
    // Passed down as the loader section's updating flag: while true, the update row is disabled
    // and shows a busy subtitle.
    val pendingFlag = remember { mutableStateOf(false) }
    // The installed yt-dlp version; blank until it can be read.
    val versionState = remember {
        // runCatching turns any exception from reading the version into null, and orEmpty turns
        // that into a blank string; inside remember, the version is read once when the page enters
        // composition, not on each recomposition.
        mutableStateOf(runCatching { YoutubeDL.getInstance().version(context) }.getOrNull().orEmpty())
    }
    // Text of the archive editor, handed to loadArchive when editing starts; the save path sets it
    // back to null after a successful save.
    val archiveDialogText = remember { mutableStateOf<String?>(null) }
    // Error line under the archive editor; an empty string shows nothing, and it is cleared both
    // when the editor is opened and when a save starts.
    val archiveError = remember { mutableStateOf("") }
    val savingArchive = remember { mutableStateOf(false) }
    // Permission status is read once on entry; after that only the permission launcher's result
    // updates it.
    val granted = remember {
        mutableStateOf(
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        )
    }

    // Both states take the result: granted0 is true only if the user allowed the permission, so a
    // denial also turns the notifications preference off.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
        onResult = { granted0 ->
            granted.value = granted0
            state.change { it.copy(notifications = granted0) }
        }
    )

    SealSettingsPage(
        title = SettingsDestination.General.title,
        scrollState = scrollState,
        onBack = onBack,
    ) {
        // pendingFlag becomes the loader's updating flag and granted becomes the notifications
        // state; the archive dialog below reads the same archiveDialogText and archiveError
        // objects that the section writes.
        generalSettingsPage(scope, context, value, state, versionState, pendingFlag, notificationPermissionLauncher, granted, archiveDialogText, archiveError)
    }

    // The dialog stays open while archiveDialogText is non-null, and dismissing it sets the text
    // back to null. Input is disabled while savingArchive is true so a second save cannot start.
    // Saving writes the edited text; a successful save closes the dialog.
    archiveDialogText.value?.let { content ->
        SealTextDialog(
            "Архив загрузок",
            content,
            "Строки: источник ID_ролика",
            false,
            error = archiveError.value,
            enabled = !savingArchive.value,
            onDismiss = { closeArchiveEditor(archiveDialogText) },
            onSave = { value -> saveArchiveEdits(scope, savingArchive, archiveError, context, archiveDialogText, value) },
        )
    }
}

/// Содержимое страницы общих настроек: четыре секции
@Composable
private fun ColumnScope.generalSettingsPage(
    scope: CoroutineScope,
    context: Context,
    preferences: SealPreferences,
    state: SealSettingsState,
    versionState: MutableState<String>,
    updating: MutableState<Boolean>,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    notifications: MutableState<Boolean>,
    archive: MutableState<String?>,
    archiveError: MutableState<String>,
) {
    // Sections render in a fixed order, and each receives only the states it reads or writes.
    SettingsSection("Загрузчик") {
        loaderSection(scope, context, preferences, state, versionState, updating)
    }
    SettingsSection("Перед загрузкой") {
        notificationSettingsItems(preferences, launcher, state, context, notifications)
    }
    SettingsSection("Приватность") {
        privacySettingsItems(preferences, state)
    }
    SettingsSection("Дополнительно") {
        GeneralSettingsSection(preferences, state, scope, context, archiveError, archive)
    }
}

/// Секция загрузчика: ручное обновление yt-dlp, канал и интервал автообновления
@Composable
private fun ColumnScope.loaderSection(
    scope: CoroutineScope,
    context: Context,
    preferences: SealPreferences,
    state: SealSettingsState,
    versionState: MutableState<String>,
    updating: MutableState<Boolean>,
) {
    // The third argument is the installed version, or null when it could not be read; the fourth
    // is a busy text only while updating; the fifth disables the row during an update.
    SettingsItem(
        "Обновить yt-dlp",
        Glyph.Refresh,
        versionState.value.ifBlank { null },
        if (updating.value) "Обновляем…" else null,
        !updating.value,
        onClick = remember(scope, context) {
            {
                // Set before the coroutine starts, so the row is already disabled and a second tap
                // cannot start a parallel update.
                updating.value = true
                // updateYtDlp is handed versionState and the flag; nothing in this lambda clears
                // the flag, so returning the row to enabled is left to that call.
                scope.launch { updateYtDlp(context, versionState, updating) }
                // The explicit Unit gives the lambda the type () -> Unit instead of returning the
                // launched Job.
                Unit
            }
        },
    )
    SettingsInsetDivider()
    // Every EngineChannel entry is offered; channelName labels NIGHTLY as "Nightly" and any other
    // entry as "Stable".
    SealChoiceItem(
        "Канал обновлений yt-dlp",
        Glyph.Refresh,
        EngineChannel.entries,
        preferences.updateChannel,
        remember { ::channelName },
        onSelect = remember(state) { { channel: EngineChannel -> onChannelChange(state, channel) } },
    )
    SettingsInsetDivider()
    // remember keeps one label function reference and one select lambda per state object, so the
    // item receives the same instances across recompositions.
    SealChoiceItem(
        "Автообновление yt-dlp",
        Glyph.Refresh,
        EngineUpdateInterval.entries,
        preferences.updateInterval,
        remember { ::intervalName },
        onSelect = remember(state) { { interval: EngineUpdateInterval -> onIntervalChange(state, interval) } },
    )
}

/// Читаемое имя канала обновлений
private fun channelName(channel: EngineChannel): String =
    if (channel == EngineChannel.NIGHTLY) "Nightly" else "Stable"

/**
 * Only updateChannel changes; copy carries every other preference over unchanged.
 */
private fun onChannelChange(
    state: SealSettingsState,
    channel: EngineChannel,
) {
    state.change { it.copy(updateChannel = channel) }
}

/// Читаемое имя интервала авто-обновления
private fun intervalName(interval: EngineUpdateInterval): String = when (interval) {
    // The when has no else branch and covers the enum, so adding an EngineUpdateInterval value
    // fails to compile until it gets a label here.
    EngineUpdateInterval.OFF -> "Выключено"
    EngineUpdateInterval.DAY -> "Каждый день"
    EngineUpdateInterval.WEEK -> "Каждую неделю"
    EngineUpdateInterval.MONTH -> "Каждый месяц"
}

/**
 * OFF is stored like any other interval; this function only writes the preference and schedules or
 * cancels nothing itself.
 */
private fun onIntervalChange(
    state: SealSettingsState,
    interval: EngineUpdateInterval,
) {
    state.change { it.copy(updateInterval = interval) }
}

/// Сохраняет архив в фоне; при ошибке текст попадает в archiveError.
private fun saveArchive(
    scope: CoroutineScope,
    savingArchive: MutableState<Boolean>,
    archiveError: MutableState<String>,
    context: Context,
    archive: MutableState<String?>,
    content: String,
) {
    // Both states are set before the coroutine starts, so the dialog disables input and drops a
    // stale error at once.
    savingArchive.value = true
    archiveError.value = ""
    scope.launch {
        try {
            // Calls the two-argument saveArchive overload on the IO dispatcher, so the file work
            // stays off the main thread.
            withContext(Dispatchers.IO) { saveArchive(content, context) }
            // Reached only when saving did not throw; clearing the text closes the editor.
            archive.value = null
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the scope is not reported as a save error; the broad
            // Exception catch below would otherwise swallow it.
            throw e
        } catch (e: Exception) {
            // An IllegalArgumentException has its message shown as is, or blank if it has none;
            // any other failure gets a fixed text.
            archiveError.value = if (e is IllegalArgumentException) e.message.orEmpty() else "Не удалось сохранить архив"
        } finally {
            // Runs on success, failure and cancellation alike, so the dialog is re-enabled
            // whenever the coroutine ends.
            savingArchive.value = false
        }
    }
}

// ─── Notifications ────────────────────────────────────────────────────────────

@Composable
internal fun ColumnScope.notificationSettingsItems(
    preferences: SealPreferences,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    state: SealSettingsState,
    context: Context,
    notificationsState: MutableState<Boolean>,
) {
    // The switch shows on only when both the preference and the permission hold; for example, a
    // true preference with the permission denied shows off.
    val notificationsEnabled = preferences.notifications && notificationsState.value
    // Keyed on launcher and state only; notificationsState is read through its MutableState when
    // the switch is tapped, so the check sees the current permission status.
    val onNotificationsChanged = remember(launcher, state) {
        { newValue: Boolean ->
            // Ask for the notification permission first if it has not been granted yet
            if (newValue && !notificationsState.value) {
                // The preference is not written here; the launcher's result callback stores the
                // outcome, so turning the switch on only sticks if the user grants the permission.
                launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                // Reached when turning the switch off, or when turning it on with the permission
                // already granted.
                state.change { it.copy(notifications = newValue) }
            }
            Unit
        }
    }

    SettingsSwitchItem(
        title = "Уведомления о загрузке",
        glyph = Glyph.Info,
        checked = notificationsEnabled,
        onCheckedChange = onNotificationsChanged,
    )
    SettingsInsetDivider()
    // Like the other switches here, the callback is remembered per state object and copies the new
    // value into a single field.
    val onConfigureBeforeDownloadChanged = remember(state) {
        { newValue: Boolean ->
            state.change { it.copy(configureBeforeDownload = newValue) }
            Unit
        }
    }

    SettingsSwitchItem(
        title = "Настройки перед загрузкой",
        glyph = Glyph.Settings,
        checked = preferences.configureBeforeDownload,
        onCheckedChange = onConfigureBeforeDownloadChanged,
    )
    SettingsInsetDivider()
    val onSaveThumbnailChanged = remember(state) {
        { newValue: Boolean ->
            state.change { it.copy(saveThumbnail = newValue) }
            Unit
        }
    }

    SettingsSwitchItem(
        title = "Сохранять обложку",
        glyph = Glyph.Library,
        checked = preferences.saveThumbnail,
        onCheckedChange = onSaveThumbnailChanged,
    )
    SettingsInsetDivider()
    val onPrintDetailsChanged = remember(state) {
        { newValue: Boolean ->
            state.change { it.copy(printDetails = newValue) }
            Unit
        }
    }

    SettingsSwitchItem(
        title = "Показывать подробности",
        glyph = Glyph.Info,
        checked = preferences.printDetails,
        onCheckedChange = onPrintDetailsChanged,
    )

    // Offer the battery optimization settings only when the app is still optimized and the screen exists
    val powerManager = context.getSystemService(PowerManager::class.java)
    // The intent opens the system list of battery optimization exemptions; resolveActivity returns
    // null where no activity handles it.
    val batteryIntent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
    // All three checks must pass: a missing PowerManager, an app that is already exempt, or no
    // activity for the intent hides the row entirely, divider included.
    if (
        powerManager != null &&
        !powerManager.isIgnoringBatteryOptimizations(context.packageName) &&
        batteryIntent.resolveActivity(context.packageManager) != null
    ) {
        SettingsInsetDivider()
        // The screen is the general exemption list, not a per-app request, so the user picks the
        // app there.
        val onOpenBatterySettings = remember(context, batteryIntent) {
            { context.startActivity(batteryIntent); Unit }
        }
        SettingsItem(
            title = "Фоновая загрузка",
            glyph = Glyph.Battery,
            subtitle = "Настройки энергосбережения Android",
            onClick = onOpenBatterySettings,
        )
    }
}

// ─── Privacy ──────────────────────────────────────────────────────────────────

@Composable
internal fun ColumnScope.privacySettingsItems(
    preferences: SealPreferences,
    state: SealSettingsState,
) {
    // Toggling copies the new value into privateHistory only; no other preference changes with it.
    val onPrivateHistoryChanged = remember(state) {
        { newValue: Boolean ->
            state.change { it.copy(privateHistory = newValue) }
            Unit
        }
    }

    SettingsSwitchItem(
        title = "Приватный режим",
        glyph = Glyph.Lock,
        checked = preferences.privateHistory,
        subtitle = "Сохранять медиа в библиотеке без записи в историю и архив загрузок",
        onCheckedChange = onPrivateHistoryChanged,
    )
    SettingsInsetDivider()
    val onDisablePreviewChanged = remember(state) {
        { newValue: Boolean ->
            state.change { it.copy(disablePreview = newValue) }
            Unit
        }
    }

    SettingsSwitchItem(
        title = "Скрывать превью при скачивании",
        glyph = Glyph.Library,
        checked = preferences.disablePreview,
        onCheckedChange = onDisablePreviewChanged,
    )
}

// General settings section: playlist, download archive and SponsorBlock items,
// and the helpers that close and save the archive editor.
@Composable
private fun ColumnScope.GeneralSettingsSection(
    preferences: SealPreferences,
    state: SealSettingsState,
    scope: CoroutineScope,
    context: Context,
    archiveMessage: MutableState<String>,
    archiveText: MutableState<String?>
) {
    // Switch arguments are positional: title, glyph, checked state, then the callback that copies
    // the new value into one field.
    SettingsSwitchItem(
        "Скачивать плейлисты целиком",
        Glyph.Library,
        preferences.wholePlaylist,
        { state.change { current -> current.copy(wholePlaylist = it) } }
    )
    SettingsInsetDivider()
    // This switch only stores the preference; the editor row below stays usable whether it is on
    // or off.
    SettingsSwitchItem(
        "Архив загрузок",
        Glyph.Storage,
        preferences.downloadArchive,
        { state.change { current -> current.copy(downloadArchive = it) } },
        subtitle = "Пропускать ссылки, которые уже были скачаны"
    )
    // Clears any earlier save error, then loads the archive in a coroutine; the editor dialog in
    // SealGeneralSettings appears only once archiveText becomes non-null.
    SettingsItem(
        "Редактировать архив",
        Glyph.Edit,
        onClick = {
            archiveMessage.value = ""
            scope.launch { loadArchive(context, archiveText) }
        }
    )
    SettingsInsetDivider()
    SettingsSwitchItem(
        "SponsorBlock",
        Glyph.Stop,
        preferences.sponsorBlock,
        { state.change { current -> current.copy(sponsorBlock = it) } },
        subtitle = "Удалять отмеченные фрагменты"
    )
    // Enabled only while SponsorBlock is on. SealTextItem trims the input, and a blank result is
    // stored as "default"; for example, "  " becomes "" and then "default".
    SealTextItem(
        "Категории SponsorBlock",
        Glyph.Edit,
        preferences.sponsorCategories,
        "Например, sponsor,intro",
        enabled = preferences.sponsorBlock,
        onSave = { value ->
            state.change { current -> current.copy(sponsorCategories = value.ifBlank { "default" }) }
        }
    )
}

// Closes the archive editor by clearing its text.
private fun closeArchiveEditor(archiveText: MutableState<String?>) {
    // Reached only by dismissing the dialog, which is blocked while a save runs; unsaved edits are
    // dropped.
    archiveText.value = null
}

/**
 * Passes the dialog's text to saveArchive untrimmed, unlike values saved through SealTextItem.
 */
private fun saveArchiveEdits(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    message: MutableState<String>,
    context: Context,
    text: MutableState<String?>,
    content: String
) {
    saveArchive(scope, saving, message, context, text, content)
}

/**
 * Directory page: folder pickers, folder layout switches, filename options, temp cleanup and cache
 * clearing, with one error line shared by the folder picker and the cache clear.
 */
@Composable
fun SealDirectorySettings(
    scrollState: ScrollState,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val settingsState = rememberSealSettings()
    val preferences = settingsState.value
    val scope = rememberCoroutineScope()
    // rememberSaveable keeps the kind across activity recreation while the system picker is open,
    // so the result can still be matched to a folder kind.
    val pendingDirectory = rememberSaveable { mutableStateOf<DownloadDirectory?>(null) }
    // A non-null value shows the confirmation dialog for that folder kind.
    val selectedDirectory = rememberSaveable { mutableStateOf<DownloadDirectory?>(null) }
    // True while the cache-clearing confirmation is shown.
    val showError = rememberSaveable { mutableStateOf(false) }
    // Held with plain remember, so an error message does not survive activity recreation.
    val errorMessage = remember { mutableStateOf("") }

    // Stores the picked folder URI in the preference that belongs to the directory kind.
    fun save(directory: DownloadDirectory, path: String) {
        // The when covers all three DownloadDirectory values with no else, so a new kind must add
        // its preference here.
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
            // Any failure, such as a string that is not a tree URI, falls through to the blank
            // check below and shows "Выбрана папка".
            runCatching {
                // For example, the document id "primary:Download/Clips" gives "Clips" after the
                // last '/', "primary:Movies" gives "Movies" after the last ':', and "primary:"
                // leaves a blank label.
                DocumentsContract.getTreeDocumentId(Uri.parse(path))
                    .substringAfterLast('/')
                    .substringAfterLast(':')
            }.getOrNull()
                .orEmpty()
                .ifBlank { "Выбрана папка" }
        }

    // The uri is null when the user backs out of the picker; pendingDirectory is cleared in every
    // case, so a later result is never applied to a stale kind.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocumentTree(),
        onResult = { uri ->
            val directory = pendingDirectory.value
            pendingDirectory.value = null
            if (uri != null && directory != null) {
                try {
                    // Persisting the read and write grant keeps access to the tree after restarts;
                    // a SecurityException means Android refused it, and nothing is saved.
                    context.contentResolver.takePersistableUriPermission(
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                    )
                    // This string is what folderLabel later parses for the row subtitle.
                    val path = uri.toString()
                    save(directory, path)
                    // A successful pick clears any earlier error message.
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
            // Each row's onPick only opens the confirmation dialog; the system picker is launched
            // from that dialog's confirm button.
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
                        // Clearing stores an empty string, which folderLabel shows as "По
                        // умолчанию".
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
            // Unlike the two rows above, the subtitle shows the raw stored value instead of
            // folderLabel, with a hint when it is blank.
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
            SettingsInsetDivider()
            // Off, each download is also copied to the folders above (or Downloads/YouTube Black).
            SettingsSwitchItem(
                "Только в библиотеке приложения",
                Glyph.Lock,
                preferences.privateDirectory,
                { enabled -> settingsState.change { it.copy(privateDirectory = enabled) } },
                subtitle = "Не копировать загрузки в папки"
            )
            SettingsInsetDivider()
            // Both subfolder switches are disabled while privateDirectory is on; their stored
            // values are kept.
            SettingsSwitchItem(
                "Подпапки по сайтам",
                Glyph.Folder,
                preferences.byWebsite,
                { enabled -> settingsState.change { it.copy(byWebsite = enabled) } },
                enabled = !preferences.privateDirectory
            )
            SettingsInsetDivider()
            SettingsSwitchItem(
                "Подпапки по плейлистам",
                Glyph.Folder,
                preferences.byPlaylist,
                { enabled -> settingsState.change { it.copy(byPlaylist = enabled) } },
                enabled = !preferences.privateDirectory
            )
        }
        // Declared inside the page content with plain remember, so the open flag and summary reset
        // when this content leaves composition.
        val cleanupDialog = remember { mutableStateOf(false) }
        val tempSummary = remember { mutableStateOf("") }
        // tempSummary is filled by the cleanup and shown as the cleanup row's subtitle.
        SettingsSection { DirectorySettingsSection(preferences, settingsState, cleanupDialog, tempSummary) }
        if (cleanupDialog.value) CleanupTempFilesDialog(scope, cleanupDialog, context, tempSummary)
        // The error section exists only for non-blank text.
        if (errorMessage.value.isNotBlank()) {
            SettingsSection {
                Text(errorMessage.value)
            }
        }
        // Only opens the confirmation; the clearing itself starts from that dialog's confirm
        // button.
        TextButton(onClick = { showError.value = true }) {
            Text("Очистка кэша")
        }
    }

    // Confirming stores the kind in pendingDirectory before launching, because the picker's result
    // callback reads it to know which preference to save; the null argument opens the picker with
    // no starting folder.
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
                TextButton(onClick = { selectedDirectory.value = null }) {
                    Text("Отмена")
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
                            // access error is replaced by its outcome (blank on success).
                            errorMessage.value = runCatching {
                                // The return value of clearCache is ignored; only a thrown
                                // exception counts, and its message, blank if null, replaces the
                                // error text.
                                withContext(Dispatchers.IO) { StorageManager.clearCache(context) }
                            }.exceptionOrNull()?.message.orEmpty()
                            // Closed only after the IO work returns, so the dialog stays on screen
                            // while the cache is cleared.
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

/**
 * A template passes only if it ends with ".%(ext)s", has at most 256 characters, and every '%'
 * belongs to a known field. For example, "%(title)s [%(id)s].%(ext)s" leaves " []." once its
 * fields are removed, so it passes, while "%(foo)s.%(ext)s" leaves "%(foo)s." and fails.
 */
internal fun isSealOutputTemplate(value: String): Boolean {
    return value.endsWith(".%(ext)s") &&
        value.length <= 256 &&
        !value.replace(outputFields, "").contains('%')
}

/**
 * Filename options and temp cleanup for the directory page; the cleanup row only sets the dialog
 * flag owned by SealDirectorySettings.
 */
@Composable
private fun ColumnScope.DirectorySettingsSection(
    preferences: SealPreferences,
    state: SealSettingsState,
    cleanupDialog: MutableState<Boolean>,
    tempSummary: MutableState<String>
) {
    // Each preset fills the field with a template that passes isSealOutputTemplate; any other text
    // disables OK unless it passes the same check on its trimmed form.
    SealTextItem(
        title = "Шаблон имени файла",
        glyph = Glyph.Edit,
        value = preferences.outputTemplate,
        hint = "Шаблон yt-dlp",
        presets = listOf("%(title)s [%(id)s].%(ext)s", "%(title)s.%(ext)s"),
        help = "Доступные поля: %(title)s, %(id)s, %(ext)s, %(uploader)s, %(playlist)s, %(upload_date)s, %(duration)s, %(extractor)s.",
        valid = ::isSealOutputTemplate,
        onSave = { template -> state.change { it.copy(outputTemplate = template) } }
    )
    SettingsInsetDivider()
    SettingsSwitchItem(
        title = "Упрощать имена файлов",
        glyph = Glyph.Storage,
        checked = preferences.restrictFilenames,
        subtitle = "Ограничение имён yt-dlp для совместимости",
        onCheckedChange = { enabled -> state.change { it.copy(restrictFilenames = enabled) } }
    )
    SettingsInsetDivider()
    // Shows the last cleanup summary when there is one, and no subtitle otherwise.
    SettingsItem(
        title = "Очистить временные файлы",
        glyph = Glyph.Delete,
        subtitle = tempSummary.value.ifBlank { null },
        onClick = { cleanupDialog.value = true }
    )
}

/**
 * Folder dialog with a pick action and a reset action. Pick hides the dialog, records the kind in
 * currentDirectory and opens the tree picker. Reset hides it and reports an empty path through
 * onDirectory.
 */
@Composable
private fun DirectoryChoice(
    directory: DownloadDirectory,
    pendingDirectory: MutableState<DownloadDirectory?>,
    currentDirectory: MutableState<DownloadDirectory?>,
    treeLauncher: ManagedActivityResultLauncher<Uri?, Uri?>,
    onDirectory: (DownloadDirectory, String) -> Unit
) {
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

/**
 * Confirm closes the dialog before the cleanup coroutine starts, so the cleanup runs with no
 * dialog on screen; dismissing only clears the flag.
 */
@Composable
private fun CleanupTempFilesDialog(
    scope: CoroutineScope,
    cleanupDialog: MutableState<Boolean>,
    context: Context,
    temporarySize: MutableState<String>
) {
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
 * Hands the summary state to clearTemporaryFiles; the cleanup row later shows that state as its
 * subtitle.
 */
private suspend fun cleanupTempFilesWithoutSdkDialog(
    context: Context,
    temporarySize: MutableState<String>
) {
    clearTemporaryFiles(context, temporarySize)
}

/** The Format page: video choices, then subtitles (a page of its own) and format sorting. */
@Composable
fun SealFormatSettings(
    scrollState: ScrollState,
    onBack: () -> Unit,
    onSubtitles: () -> Unit,
) {
    // Preferences are re-read from the state on each recomposition, and every row on this page
    // writes back through state.change.
    val state = rememberSealSettings()
    val preferences = state.value
    SealSettingsPage(SettingsDestination.Format.title, scrollState, onBack) {
        // The video choices do not apply while audio-only downloads are preferred.
        SettingsSection("Видео") { formatVideoSection(preferences, !preferences.preferAudio, state) }
        // The subtitles row only calls onSubtitles to open its own page; format sorting and
        // pre-download format choice stay here.
        SettingsSection("Дополнительно") { subtitlesSettingsSection(onSubtitles, preferences, state) }
    }
}

@Composable
private fun ColumnScope.formatVideoSection(
    preferences: SealPreferences,
    enabled: Boolean,
    state: SealSettingsState,
) {
    // false is labelled "Качество" and true "Совместимость"; the list order puts the quality
    // option first in the sheet.
    SealChoiceItem(
        title = "Предпочтительный формат видео",
        glyph = Glyph.Play,
        options = listOf(false, true),
        selected = preferences.legacyFormats,
        label = { if (it) "Совместимость" else "Качество" },
        enabled = enabled,
        onSelect = { legacy -> state.change { it.copy(legacyFormats = legacy) } },
    )
    SettingsInsetDivider()
    // 0 means best and -1 lowest; other values are heights, so 1080 is labelled "1080p". Any
    // negative value would also read as the lowest.
    SealChoiceItem(
        title = "Качество видео",
        glyph = Glyph.Play,
        options = listOf(0, 2160, 1440, 1080, 720, 480, 360, -1),
        selected = preferences.resolution,
        label = { if (it == 0) "Лучшее" else if (it < 0) "Самое низкое" else "${it}p" },
        enabled = enabled,
        onSelect = { resolution -> state.change { it.copy(resolution = resolution) } },
    )
    SettingsInsetDivider()
    // Embedding subtitles forces the MKV container on and locks the switch.
    val subtitleMerge = preferences.saveSubtitles && preferences.embedSubtitles
    // While subtitleMerge holds, the switch shows on whatever remuxMkv stores and cannot be
    // changed, so the stored value shows again once embedding is turned off.
    SettingsSwitchItem(
        title = "Контейнер MKV",
        glyph = Glyph.Play,
        checked = preferences.remuxMkv || subtitleMerge,
        onCheckedChange = { remux -> state.change { it.copy(remuxMkv = remux) } },
        subtitle = if (subtitleMerge) "Включён для встраиваемых субтитров" else "Менять контейнер без перекодирования",
        enabled = !subtitleMerge,
    )
}

@Composable
private fun ColumnScope.subtitlesSettingsSection(
    onOpenSubtitles: () -> Unit,
    preferences: SealPreferences,
    state: SealSettingsState,
) {
    SettingsItem(
        title = "Субтитры",
        glyph = Glyph.Subtitles,
        subtitle = "Языки, автосубтитры и конвертация",
        onClick = onOpenSubtitles,
    )
    SettingsInsetDivider()
    // Saved as typed after trimming; a blank value stays blank, which the hint describes as
    // standard sorting.
    SealTextItem(
        title = "Сортировка форматов",
        glyph = Glyph.Sort,
        value = preferences.formatSort,
        hint = "Пусто для стандартной сортировки",
        help = "Список полей для yt-dlp -S",
        onSave = { fields -> state.change { it.copy(formatSort = fields) } },
    )
    SettingsInsetDivider()
    SettingsSwitchItem(
        title = "Выбирать формат перед скачиванием",
        glyph = Glyph.Settings,
        checked = preferences.chooseFormats,
        onCheckedChange = { choose -> state.change { it.copy(chooseFormats = choose) } },
    )
}

/**
 * Network page: connection options, proxy, fragments and the cookies entry, whose label follows
 * the session state.
 */
@Composable
fun SealNetworkSettings(
    scrollState: ScrollState,
    onBack: () -> Unit,
    onCookies: () -> Unit,
) {
    val context = LocalContext.current
    val settings = rememberSealSettings()
    val preferences = settings.value
    // Collected so that each emission of YoutubeSession.changes recomposes this page; the value
    // itself serves only as the remember key below.
    val sessionChanges by YoutubeSession.changes.collectAsState()
    val revision = sessionChanges
    // Recomputed whenever the YouTube session reports a change.
    val sessionLabel = remember(revision) {
        // Order matters: expiry is checked before the enabled state, so expired cookies read as
        // expired even when switched on; "not created" is reached only when no cookies are saved.
        when {
            YoutubeSession.isExpired(context) -> "Cookies истекли"
            YoutubeSession.isEnabled(context) -> "Cookies включены"
            YoutubeSession.hasSavedCookies(context) -> "Cookies выключены"
            else -> "Cookies не созданы"
        }
    }

    SealSettingsPage(
        title = SettingsDestination.Network.title,
        scrollState = scrollState,
        onBack = onBack,
    ) {
        SettingsSection(title = "Подключение") {
            // TransferMode.LOCAL is labelled as a direct download; every other entry gets the P2P
            // label.
            SealChoiceItem(
                title = "Способ скачивания",
                glyph = Glyph.Download,
                options = TransferMode.entries,
                selected = preferences.transferMode,
                label = { if (it == TransferMode.LOCAL) "Напрямую с сайта" else "Сначала искать копию YouTube в P2P" },
                onSelect = { mode -> settings.change { it.copy(transferMode = mode) } },
            )
            SettingsInsetDivider()
            SettingsSwitchItem(
                title = "Разрешить мобильную сеть",
                glyph = Glyph.Network,
                checked = preferences.meteredDownloads,
                onCheckedChange = { allowed -> settings.change { it.copy(meteredDownloads = allowed) } },
            )
            SettingsInsetDivider()
            // Only whole numbers from 0 to 1_000_000 pass, checked on the trimmed text that onSave
            // also receives, so toInt cannot fail. For example, "2048" saves 2048 and the subtitle
            // reads "2048 КиБ/с", while "0" reads "Выключено".
            SealTextItem(
                title = "Ограничение скорости",
                glyph = Glyph.Speed,
                value = preferences.rateLimit.toString(),
                hint = "КиБ/с, 0 — без ограничения",
                subtitle = if (preferences.rateLimit == 0) "Выключено" else "${preferences.rateLimit} КиБ/с",
                numeric = true,
                valid = {
                    val limit = it.toIntOrNull()
                    limit != null && limit in 0..1_000_000
                },
                onSave = { limit -> settings.change { it.copy(rateLimit = limit.toInt()) } },
            )
        }

        SettingsSection(title = "Дополнительно") {
            SealNetworkSettingsSection(preferences, settings, sessionLabel, onCookies)
        }
    }
}

@Composable
private fun ColumnScope.SealNetworkSettingsSection(
    preferences: SealPreferences,
    state: SealSettingsState,
    cookies: String,
    onOpenCookies: () -> Unit,
) {
    // Turning aria2 on disables the parallel fragments choice below, whose stored value is kept.
    SettingsSwitchItem(
        title = "Использовать aria2",
        glyph = Glyph.Download,
        checked = preferences.aria2,
        onCheckedChange = { checked -> state.change { settings -> settings.copy(aria2 = checked) } },
    )
    SettingsInsetDivider()
    // Empty turns the proxy off; anything else must pass isSealProxy on the trimmed text. The
    // subtitle only says whether a proxy is set, never its address.
    SealTextItem(
        title = "Прокси",
        glyph = Glyph.Network,
        value = preferences.proxy,
        hint = "Адрес прокси, пусто для отключения",
        subtitle = if (preferences.proxy.isEmpty()) "Выключено" else "Включено",
        help = "Укажите схему, хост и порт, например socks5://127.0.0.1:1080.",
        valid = { it.isEmpty() || isSealProxy(it) },
        onSave = { value -> state.change { settings -> settings.copy(proxy = value) } },
    )
    SettingsInsetDivider()
    // Offers 1, 8, 16 or 24; the row shows whatever number is stored, even one outside this list.
    SealChoiceItem(
        title = "Параллельные фрагменты",
        glyph = Glyph.Speed,
        options = listOf(1, 8, 16, 24),
        selected = preferences.fragments,
        label = ::SealNetworkSettingsFragmentLabel,
        enabled = !preferences.aria2,
        onSelect = { value -> state.change { settings -> settings.copy(fragments = value) } },
    )
    SettingsInsetDivider()
    SettingsSwitchItem(
        title = "Только IPv4",
        glyph = Glyph.Network,
        checked = preferences.ipv4,
        onCheckedChange = { checked -> state.change { settings -> settings.copy(ipv4 = checked) } },
    )
    SettingsInsetDivider()
    // value carries the session label computed in SealNetworkSettings.
    SettingsItem(
        title = "Cookies",
        glyph = Glyph.Youtube,
        value = cookies,
        tint = YoutubeSignInRed,
        onClick = onOpenCookies,
    )
}

// Settings row that opens a choice sheet; the sheet closes after a selection or dismissal.
@Composable
internal fun <T> SealChoiceItem(
    title: String,
    glyph: Glyph,
    options: List<T>,
    selected: T,
    label: (T) -> String,
    enabled: Boolean = true,
    onSelect: (T) -> Unit,
) {
    // Each item has its own flag, and rememberSaveable keeps the sheet open across activity
    // recreation.
    var open by rememberSaveable { mutableStateOf(false) }
    SettingsItem(
        title = title,
        glyph = glyph,
        value = label(selected),
        enabled = enabled,
        onClick = { open = true },
    )
    if (open) {
        // onSelect runs before the sheet closes, so the new preference is written in the same
        // callback that hides the sheet.
        SettingsChoiceSheet(
            title = title,
            options = options,
            selected = selected,
            label = label,
            onSelect = { value ->
                onSelect(value)
                open = false
            },
            onDismiss = { open = false },
        )
    }
}

/**
 * Пункт настроек с текстовым значением: по нажатию открывает [SealTextDialog],
 * сохранённое значение передаётся в [onSave] без пробелов по краям.
 */
@Composable
internal fun SealTextItem(
    title: String,
    glyph: Glyph,
    value: String,
    hint: String,
    subtitle: String? = null,
    enabled: Boolean = true,
    numeric: Boolean = false,
    presets: List<String> = emptyList(),
    help: String? = null,
    valid: (String) -> Boolean = ::sealTextItemValid,
    onSave: (String) -> Unit
) {
    // Only whether the dialog is open is saved here; SealTextDialog keeps the draft text itself.
    var showDialog by rememberSaveable { mutableStateOf(false) }
    // An explicit subtitle wins; otherwise the value is shown, or "Выключено" when it is blank.
    SettingsItem(title = title, glyph = glyph, subtitle = subtitle ?: value.ifBlank { "Выключено" }, enabled = enabled) {
        showDialog = true
    }
    if (showDialog) {
        // The dialog's text reaches onSave trimmed, so " 16 " is saved as "16", and the dialog
        // closes right after.
        SealTextDialog(
            title = title,
            value = value,
            hint = hint,
            numeric = numeric,
            presets = presets,
            valid = valid,
            help = help,
            onDismiss = { showDialog = false },
            onSave = { text ->
                onSave(text.trim())
                showDialog = false
            }
        )
    }
}

/**
 * Диалог редактирования текстового значения с пресетами и проверкой ввода.
 * Пока диалог выключен ([enabled] = false), закрыть его снаружи нельзя.
 */
@Composable
private fun SealTextDialog(
    title: String,
    value: String,
    hint: String,
    singleLine: Boolean = true,
    numeric: Boolean = false,
    presets: List<String> = emptyList(),
    valid: (String) -> Boolean = ::sealTextDialogValid,
    help: String? = null,
    error: String? = "",
    enabled: Boolean = true,
    onDismiss: () -> Unit,
    onClear: (() -> Unit)? = null,
    onSave: (String) -> Unit
) {
    // Keyed on value, so the draft resets whenever the stored value changes, and otherwise
    // survives recreation.
    val state = rememberSaveable(value) { mutableStateOf(value) }
    // enabled gates every way out: outside taps, Cancel and OK all do nothing while it is false.
    AlertDialog(
        onDismissRequest = { if (enabled) onDismiss() },
        confirmButton = { sealTextDialogConfirm(onSave, enabled, state, valid) },
        dismissButton = { sealTextDialogDismiss(onDismiss, enabled) },
        title = { Text(title) },
        text = { sealTextDialogContent(help, singleLine, numeric, state, enabled, presets, error.orEmpty(), onClear, hint) }
    )
}

// Body of the text dialog: optional description, the input field, one button per
// suggested value, an error line and an optional browse button.
@Composable
private fun sealTextDialogContent(
    description: String?,
    singleLine: Boolean,
    numeric: Boolean,
    text: MutableState<String>,
    valid: Boolean,
    defaultNames: List<String>,
    error: String,
    browse: (() -> Unit)?,
    label: String
) {
    // Items stack with 8 dp gaps; only the input field is always present, and the rest appear when
    // provided.
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        description?.let {
            Text(
                it,
                style = MaterialTheme.typography.bodySmall
            )
        }

        // valid here is the dialog's enabled flag, not a validation result, so typing is blocked
        // while a save runs; multi-line mode shows 4 to 9 lines.
        OutlinedTextField(
            value = text.value,
            onValueChange = {
                text.value = it
            },
            label = { Text(label) },
            modifier = Modifier
                .fillMaxWidth(),
            enabled = valid,
            keyboardOptions = KeyboardOptions(
                keyboardType = if (numeric) KeyboardType.Number else KeyboardType.Text
            ),
            minLines = if (singleLine) 1 else 4,
            maxLines = if (singleLine) 1 else 9,
            singleLine = singleLine
        )

        // Each preset replaces the whole draft rather than inserting at the cursor.
        defaultNames.forEach { defaultName ->
            TextButton(
                onClick = {
                    text.value = defaultName
                }
            ) {
                Text(defaultName)
            }
        }

        // An empty error shows no line; SealTextDialog turns a null error into an empty one.
        if (error.isNotEmpty()) {
            Text(
                error,
                color = MaterialTheme.colorScheme.error
            )
        }

        // The browse button appears only when a callback is given, and it is disabled together
        // with the field.
        browse?.let {
            TextButton(
                onClick = it,
                enabled = valid
            ) {
                Text(stringResource(R.string.dialog_edit_text_browse))
            }
        }
    }
}

@Composable
private fun sealTextDialogConfirm(
    confirm: (String) -> Unit,
    valid: Boolean,
    text: MutableState<String>,
    validate: (String) -> Boolean
) {
    // OK needs the dialog enabled and validate accepting the trimmed draft, but confirm receives
    // the untrimmed draft; SealTextItem trims it afterwards, while the archive editor passes it on
    // as is.
    TextButton(
        enabled = valid && validate(text.value.trim()),
        onClick = {
            confirm(text.value)
        }
    ) {
        Text(stringResource(android.R.string.ok))
    }
}

@Composable
private fun sealTextDialogDismiss(
    dismiss: () -> Unit,
    keepValidDialogOpen: Boolean
) {
    // Disabled while the dialog is disabled, matching the guarded onDismissRequest.
    TextButton(
        onClick = dismiss,
        enabled = keepValidDialogOpen
    ) {
        Text(stringResource(android.R.string.cancel))
    }
}

// Fragment counts read as plain numbers.
private fun SealNetworkSettingsFragmentLabel(count: Int): String = count.toString()

// Any text, blank included, is accepted unless the caller passes its own check.
private fun sealTextItemValid(value: String): Boolean = true

/**
 * Default check for SealTextDialog, so callers that pass no check, such as the archive editor,
 * accept any text.
 */
private fun sealTextDialogValid(value: String): Boolean = true

/** The download folder kinds picked on the directory page. */
internal enum class DownloadDirectory(val label: String, val dialogTitle: String) {
    /**
     * label and dialogTitle hold the same text for each kind; DirectoryChoice shows label, and the
     * picker confirmation in SealDirectorySettings shows dialogTitle.
     */
    Video("Папка для видео", "Папка для видео"),
    Audio("Папка для аудио", "Папка для аудио"),
    Command("Папка для аудио/видео команд", "Папка для аудио/видео команд"),
}
