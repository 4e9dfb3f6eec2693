package ru.velvolor.youtubeblack

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue

// Network settings section: aria2, proxy, parallel fragments, IPv4 and cookies.
@Composable
private fun ColumnScope.SealNetworkSettingsSection(
    preferences: SealPreferences,
    state: SealSettingsState,
    cookies: String,
    onOpenCookies: () -> Unit,
) {
    SettingsSwitchItem(
        title = "Использовать aria2",
        glyph = Glyph.Download,
        checked = preferences.aria2,
        onCheckedChange = { checked -> state.change { settings -> settings.copy(aria2 = checked) } },
    )
    SettingsInsetDivider()
    SealTextItem(
        title = "Прокси",
        icon = Glyph.Network,
        value = preferences.proxy,
        placeholder = "Адрес прокси, пусто для отключения",
        status = if (preferences.proxy.isEmpty()) "Выключено" else "Включено",
        validationTitle = "Укажите схему, хост и порт, например socks5://127.0.0.1:1080.",
        validate = { it.isEmpty() || isSealProxy(it) },
        onCommit = { value -> state.change { settings -> settings.copy(proxy = value) } },
    )
    SettingsInsetDivider()
    // The fragment choice is disabled while aria2 is on, but the stored fragments value is left
    // unchanged and still shows in the row. Only 1, 8, 16 or 24 can be picked here.
    SealChoiceItem(
        title = "Параллельные фрагменты",
        icon = Glyph.Speed,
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
    SettingsItem(
        title = "Cookies",
        glyph = Glyph.Youtube,
        value = cookies,
        tint = youtubeSignInRed,
        onClick = onOpenCookies,
    )
}

// Settings row that opens a choice sheet; the sheet closes after a selection or dismissal.
@Composable
private fun <T> SealChoiceItem(
    title: String,
    icon: Glyph,
    options: List<T>,
    selected: T,
    label: (T) -> String,
    enabled: Boolean = true,
    onSelect: (T) -> Unit,
) {
    // Saveable state keeps the sheet open across configuration changes such as rotation.
    var open by rememberSaveable { mutableStateOf(false) }
    SettingsItem(
        title = title,
        glyph = icon,
        value = label(selected),
        enabled = enabled,
        onClick = { open = true },
    )
    if (open) {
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
