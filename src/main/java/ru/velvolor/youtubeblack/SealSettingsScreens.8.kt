package ru.velvolor.youtubeblack

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
internal fun SealSubtitleSettings(
    scrollState: ScrollState,
    onBack: () -> Unit,
) {
    val settings = rememberSealSettings()
    // This snapshot only feeds what is displayed; each change below copies the value passed into
    // its lambda instead of this captured copy.
    val preferences = settings.value

    SealSettingsPage(
        title = SettingsDestination.Subtitles.title,
        scrollState = scrollState,
        onBack = onBack,
    ) {
        SettingsSection(title = "Субтитры") {
            SettingsSwitchItem(
                title = "Автосоздание субтитров",
                glyph = Glyph.Captions,
                checked = preferences.autoSubtitles,
                onCheckedChange = { enabled -> settings.change { it.copy(autoSubtitles = enabled) } },
                enabled = true,
            )
            SettingsInsetDivider()
            SettingsSwitchItem(
                title = "Встраивать субтитры",
                glyph = Glyph.Captions,
                checked = preferences.embedSubtitles,
                onCheckedChange = { enabled -> settings.change { it.copy(embedSubtitles = enabled) } },
            )
        }
    }
}

@Composable
fun SealNetworkSettings(
    scrollState: ScrollState,
    onBack: () -> Unit,
    onCookies: () -> Unit,
) {
    val context = LocalContext.current
    val settings = rememberSealSettings()
    val preferences = settings.value
    val sessionChanges by YoutubeSession.changes.collectAsState()
    // The session value serves only as the remember key, since the label itself is read from
    // YoutubeSession through the context rather than from this state.
    val revision = sessionChanges
    // Recomputed whenever the YouTube session reports a change.
    val sessionLabel = remember(revision) {
        // Order matters: an expired session reads as expired even if it is still enabled, and
        // "выключены" appears only when cookies are saved but neither expired nor enabled.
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
            SealChoiceItem(
                title = "Способ скачивания",
                glyph = Glyph.Download,
                values = TransferMode.entries,
                selected = preferences.transferMode,
                label = { if (it == TransferMode.LOCAL) "Напрямую с сайта" else "Сначала искать копию YouTube в P2P" },
                onSelected = { mode -> settings.change { it.copy(transferMode = mode) } },
            )
            SettingsInsetDivider()
            SettingsSwitchItem(
                title = "Разрешить мобильную сеть",
                glyph = Glyph.Network,
                checked = preferences.meteredDownloads,
                onCheckedChange = { allowed -> settings.change { it.copy(meteredDownloads = allowed) } },
            )
            SettingsInsetDivider()
            SealTextItem(
                title = "Ограничение скорости",
                glyph = Glyph.Speed,
                value = preferences.rateLimit.toString(),
                supportingText = "КиБ/с, 0 — без ограничения",
                valueLabel = if (preferences.rateLimit == 0) "Выключено" else "${preferences.rateLimit} КиБ/с",
                valueIsPositive = true,
                validate = {
                    val limit = it.toIntOrNull()
                    limit != null && limit in 0..1_000_000
                },
                onValueChanged = { limit -> settings.change { it.copy(rateLimit = limit.toInt()) } },
            )
        }

        SettingsSection(title = "Дополнительно") {
            SettingsItem(
                title = "Cookies",
                glyph = Glyph.Cookie,
                value = sessionLabel,
                onClick = onCookies,
                subtitle = "Увеличивают скорость",
            )
            SettingsInsetDivider()
            SettingsSwitchItem(
                title = "Отправлять контрольную сумму",
                glyph = Glyph.Shield,
                checked = preferences.sendChecksum,
                onCheckedChange = { send -> settings.change { it.copy(sendChecksum = send) } },
                subtitle = "Отключите, если медленно подключаетесь",
            )
            SettingsInsetDivider()
            SettingsSwitchItem(
                title = "Использовать ссылки на файлы",
                glyph = Glyph.Link,
                checked = preferences.useFileUrls,
                onCheckedChange = { useUrls -> settings.change { it.copy(useFileUrls = useUrls) } },
                subtitle = "Предпочтительнее для загрузок",
            )
        }
    }
}
