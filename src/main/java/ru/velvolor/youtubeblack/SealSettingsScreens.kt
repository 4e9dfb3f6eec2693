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

// Matches yt-dlp output template fields such as %(title)s or %(duration).3d.
private val outputFields = Regex("%\\((?:title|id|ext|uploader|playlist|upload_date|duration|extractor)\\)(?:\\.\\d{1,3})?[sBd]")

@Composable
private fun rememberSealSettings(): SealSettingsState {
    val context = LocalContext.current
    // The settings state is keyed on the context, so a different context creates a new
    // SealSettingsState.
    return remember(context) { SealSettingsState(context) }
}

@Composable
fun SealGeneralSettings(
    scrollState: ScrollState,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val state = rememberSealSettings()
    // This is a snapshot for rendering. Change lambdas build on their `it` argument rather than on
    // this value.
    val value = state.value
    val scope = rememberCoroutineScope()
    val pendingFlag = remember { mutableStateOf(false) }
    val archiveUri = remember { mutableStateOf("") }
    val archiveDialogText = remember { mutableStateOf<String?>(null) }
    val archiveError = remember { mutableStateOf("") }
    val savingArchive = remember { mutableStateOf(false) }
    // This is read once when the state is first remembered. Afterwards it changes only through the
    // launcher result, not through changes made in system settings while the screen is open.
    val granted = remember {
        mutableStateOf(
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        )
    }

    // The permission result drives both the cached grant and the setting, so a denial switches
    // notifications back off instead of leaving the switch on without permission.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
        onResult = { granted0 ->
            granted.value = granted0
            state.change { it.copy(notificationsEnabled = granted0) }
        }
    )

    SealSettingsPage(
        title = SettingsDestination.General.title,
        scrollState = scrollState,
        onBack = onBack,
    ) {
        SettingsGroup("Язык приложения") {
            SettingsRow(
                title = "Язык",
                subtitle = "Сейчас выбран ${languageCodeToName(value.languageCode)}.",
                icon = Icons.Rounded.Language,
            )
            LanguagePicker(
                digitsUsed = value.languageCode,
                onPick = { code -> state.change { it.copy(languageCode = code) } },
            )
        }
        SettingsGroup("Уведомления") {
            SettingsRow(
                title = "Уведомления",
                subtitle = "Всплывающее окно y2sb в системе: статус загрузки и кнопка «Поделиться». Пока свёрнуто в историю не выносим.",
                icon = Icons.Rounded.NotificationsActive,
                trailing = {
                    SealSwitch(
                        checked = value.notificationsEnabled,
                        onCheckedChange = { checked ->
                            if (checked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                // On API 33 and up, turning notifications on only sets the main
                                // flag and leaves the sub-options as they were. The runtime
                                // permission request is made only while the cached grant is false.
                                if (granted.value) {
                                    state.change { it.copy(notificationsEnabled = true) }
                                } else {
                                    notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                                }
                            } else {
                                // Turning the switch off ends up here on every API level. It
                                // clears progress, finish and action notifications and resets
                                // downloadService to "ytdlp", so no sub-option stays on while
                                // notifications are off. On older APIs, turning it on keeps the
                                // previous sub-option values.
                                state.change {
                                    it.copy(
                                        notificationsEnabled = checked,
                                        notifyProgress = if (checked) it.notifyProgress else false,
                                        notifyOnFinish = if (checked) it.notifyOnFinish else false,
                                        notifyActions = if (checked) it.notifyActions else false,
                                        downloadService = if (checked) it.downloadService else "ytdlp",
                                    )
                                }
                            }
                        },
                    )
                },
            )
            // The sub-options are hidden while notifications are off, which matches the values
            // being cleared when the switch is turned off.
            if (value.notificationsEnabled) {
                SettingsRow(
                    title = "Сообщать о прогрессе",
                    subtitle = "Показывать процент скачивания, подробности и иконку в статус-баре во время загрузки.",
                    icon = Icons.Rounded.Notifications,
                    trailing = toggle(value.notifyProgress, true) { on ->
                        state.change { it.copy(notifyProgress = on, notifyActions = it.notifyActions || on) }
                    },
                )
                SettingsRow(
                    title = "Список задач на паузе",
                    subtitle = "Удержание позиций при наложении/перестановке. Иначе всё летит как и привык, и плохо себе видим.",
                    icon = Icons.Rounded.Pause,
                    trailing = toggle(value.pauseList, true) { on -> state.change { it.copy(pauseList = on) } },
                )
                // This row exists only on API 33 and up.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // This row is shown checked only while both notifyActions and notifyProgress
                    // are on.
                    SettingsRow(
                        title = "Кнопки «Поделиться» и «Удалить»",
                        subtitle = "Показывать под уведомлением юрят первых скачанных файлов, кнопки для быстрого доступа.",
                        icon = Icons.Rounded.Share,
                        trailing = toggle(value.notifyActions && value.notifyProgress, value.notifyProgress) { on ->
                            state.change { it.copy(notifyActions = it.notifyActions || on) }
                        },
                    )
                }
            }
        }
        SettingsGroup("Параметры") {
            ToggleRow(
                checked = value.sharedPreference,
                onCheckedChange = { on -> state.change { it.copy(sharedPreference = on) } },
                title = "Привязать настройки",
                subtitle = "В профиле, а не на каждом устройстве отдельно. Актуально при использовании в разных прилах, да и просто в разных средах в браузере.",
            )
            ToggleRow(
                checked = value.openAfterDownload,
                onCheckedChange = { on -> state.change { it.copy(openAfterDownload = on) } },
                title = "Совать в плеер в конце",
                subtitle = "Передавать готовый файл на продолжение проигрывания с того же момента, батен",
            )
            ToggleRow(
                checked = value.saveThumb,
                onCheckedChange = { on -> state.change { it.copy(saveThumb = on) } },
                title = "Сохранять обложку на диск",
                subtitle = "Положить JPEG рядом с видеофайлом.",
            )
            ToggleRow(
                checked = value.removeMetaData,
                onCheckedChange = { on -> state.change { it.copy(removeMetaData = on) } },
                title = "Убирать рекламную мету",
                subtitle = "YouTube++"
            )
            ToggleRow(
                checked = value.deleteDownloaded,
                onCheckedChange = { on -> state.change { it.copy(deleteDownloaded = on) } },
                title = "Прятать архивные дубликаты",
                subtitle = "Не показывать уже скачанное."
            )
        }
        SettingsGroup("Архив") {
            // Saving here does not persist anything. It only opens the dialog below with the
            // entered text.
            InputRow(
                value = value.archiveId,
                title = "Архив загрузки",
                subtitle = "Сохраняем пары \"сервис id_ролика\", чтобы точно избежать повтора и вести список скачанного. Оно будет пропущено",
                placeholder = "YouTube 12345678",
                actionLabel="Сохранить",
                onSave = { value2 ->
                    archiveDialogText.value = value2
            }
            )
            // The error row appears only for a non-empty message, and an empty string means there
            // is no error.
            if(archiveError.value.isNotEmpty()) {
                SettingsRow(
                    title = "Ошибка проверки",
                    subtitle = archiveError.value,
                    icon = Icons.Rounded.Error,
                    compact = true
                )
            }
        }
    }

    // The dialog stays open while archiveDialogText is non-null, and dismissing it sets the text
    // back to null. Input is disabled while savingArchive is true so a second save cannot start.
    archiveDialogText.value?.let { content ->
        SealTextDialog(
            "Архив загрузок",
            content,
            "Строки: источник ID_ролика",
            false,
            error = archiveError.value,
            enabled = !savingArchive.value,
            onDismiss = { archiveDialogText.value = null },
            onSave = { launchArchiveSave(scope, savingArchive, archiveError, context, archiveDialogText) },
            onChange = { value -> saveArchive(scope, savingArchive, archiveError, context, archiveDialogText, value) },
        )
    }
}
