package ru.velvolor.youtubeblack

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
internal fun SealInteractionSettings(scrollState: ScrollState, onBack: () -> Unit) {
    val context = LocalContext.current
    val uiHaptics = rememberUiHaptics()
    val stamp by SealDownloadSettings.changes.collectAsState()
    // Re-read whenever SealDownloadSettings.changes emits a new stamp, so values written from any
    // screen show up here.
    val settings = remember(stamp) { SealDownloadSettings.read(context) }
    val uiPrefs = remember(context) { context.getSharedPreferences("ui-feedback", Context.MODE_PRIVATE) }
    // Read once when this screen enters composition. SharedPreferences is not observed, so the
    // switch handler below updates this state by hand. A missing key counts as enabled.
    val hapticsEnabled = remember { mutableStateOf(uiPrefs.getBoolean("haptics", true)) }
    // Saveable, so an open sheet stays open across configuration changes.
    var showTypeSheet by rememberSaveable { mutableStateOf(false) }
    SealSettingsPage(SettingsDestination.Interaction.title, scrollState, onBack) {
        SettingsSection("Перед скачиванием") {
            SettingsItem(
                title = "Тип загрузки",
                glyph = Glyph.Download,
                value = if (settings.rememberDownloadType) "Предыдущий выбор" else "Без сохранения выбора",
                onClick = remember { { showTypeSheet = true } },
            )
        }
        SettingsSection("Управление") {
            SettingsSwitchItem(
                title = "Тактильный отклик",
                glyph = Glyph.Haptics,
                checked = hapticsEnabled.value,
                onCheckedChange = remember(uiPrefs, uiHaptics) {
                    { enabled ->
                        uiPrefs.edit().putBoolean("haptics", enabled).apply()
                        hapticsEnabled.value = enabled
                        // Feedback plays only when turning haptics on, as confirmation. Switching
                        // off stays silent.
                        if (enabled) uiHaptics.selection()
                    }
                },
            )
        }
    }
    // Drawn after the page, outside SealSettingsPage, so it is not part of the scrolled content.
    if (showTypeSheet) {
        SettingsChoiceSheet(
            title = "Тип загрузки",
            options = listOf(true, false),
            selected = settings.rememberDownloadType,
            label = remember { { rememberChoice -> if (rememberChoice) "Предыдущий выбор" else "Без сохранения выбора" } },
            onSelect = remember(context, showTypeSheet) {
                { rememberChoice ->
                    val current = SealDownloadSettings.read(context)
                    SealDownloadSettings.write(context, current.copy(rememberDownloadType = rememberChoice))
                    // Close only after the write, so the selection is stored before the sheet
                    // leaves composition.
                    showTypeSheet = false
                }
            },
            onDismiss = remember(showTypeSheet) { { showTypeSheet = false } },
        )
    }
}

@Composable
internal fun SealPermissionsSettings(scrollState: ScrollState, onBack: () -> Unit) {
    SealSettingsPage(SettingsDestination.Permissions.title, scrollState, onBack) {
        SettingsSection("Разрешения") {
            Text(
                text = "Экран разрешений появится в следующих обновлениях",
                modifier = Modifier.padding(vertical = 18.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
internal fun SealAccessibilitySettings(scrollState: ScrollState, onBack: () -> Unit) {
    SealSettingsPage(SettingsDestination.Accessibility.title, scrollState, onBack) {
        SettingsSection("Спецвозможности") {
            Text(
                text = "Дополнительные настройки спецвозможностей появятся позже",
                modifier = Modifier.padding(vertical = 18.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
internal fun SealLogsSettings(scrollState: ScrollState, onBack: () -> Unit) {
    SealSettingsPage(SettingsDestination.Logs.title, scrollState, onBack) {
        SettingsSection("Журнал") {
            Text(
                text = "Последние события отображаются внутри соответствующих разделов",
                modifier = Modifier.padding(vertical = 18.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
internal fun SealAboutSettings(scrollState: ScrollState, onBack: () -> Unit) {
    SealSettingsPage(SettingsDestination.About.title, scrollState, onBack) {
        SettingsSection("Приложение") {
            // Taken from the build configuration, so it always matches the installed build.
            SettingsItem("Версия", Glyph.Youtube, BuildConfig.VERSION_NAME)
        }
    }
}
