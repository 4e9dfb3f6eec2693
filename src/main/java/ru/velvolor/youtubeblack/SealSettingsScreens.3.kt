package ru.velvolor.youtubeblack

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// ─── Notifications ────────────────────────────────────────────────────────────

@Composable
internal fun ColumnScope.notificationSettingsItems(
    preferences: SealPreferences,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    state: SealSettingsState,
    context: Context,
    notificationsState: MutableState<Boolean>,
) {
    // The switch shows on only when the stored preference and the permission state are both true,
    // so a revoked permission shows it off without changing the stored value.
    val notificationsEnabled = preferences.notifications && notificationsState.value
    // notificationsState is read through .value when the switch is toggled, so the lambda sees the
    // current permission state without being a remember key.
    val onNotificationsChanged = remember(launcher, state) {
        { newValue: Boolean ->
            // Ask for the notification permission first if it has not been granted yet
            if (newValue && !notificationsState.value) {
                // Turning it on without the permission only starts the permission request; the
                // preference is not written on this path.
                launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                state.change { it.copy(notifications = newValue) }
            }
            // The if/else branches return different types, so Unit makes the lambda return Unit as
            // onCheckedChange expects.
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
    val batteryIntent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
    // The row is hidden once the app is already exempt, or when no activity handles the intent,
    // because startActivity would throw ActivityNotFoundException.
    if (
        powerManager != null &&
        !powerManager.isIgnoringBatteryOptimizations(context.packageName) &&
        batteryIntent.resolveActivity(context.packageManager) != null
    ) {
        // The divider sits inside the check, so there is no trailing divider when the battery row
        // is hidden.
        SettingsInsetDivider()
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
