package ru.velvolor.youtubeblack

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
private fun ColumnScope.formatVideoSection(
    preferences: SealPreferences,
    enabled: Boolean,
    state: SealSettingsState,
) {
    // true selects the compatibility formats, false the quality ones.
    SealChoiceItem(
        title = "Предпочтительный формат видео",
        glyph = Glyph.Play,
        options = listOf(false, true),
        selected = preferences.legacyFormats,
        labelOf = { if (it) "Совместимость" else "Качество" },
        enabled = enabled,
        onSelect = { legacy -> state.change { it.copy(legacyFormats = legacy) } },
    )
    SettingsInsetDivider()
    // 0 is labelled best and any negative value lowest; other entries show as heights, e.g. 1080
    // becomes "1080p". The list order is the order shown.
    SealChoiceItem(
        title = "Качество видео",
        glyph = Glyph.Play,
        options = listOf(0, 2160, 1440, 1080, 720, 480, 360, -1),
        selected = preferences.resolution,
        labelOf = { if (it == 0) "Лучшее" else if (it < 0) "Самое низкое" else "${it}p" },
        enabled = enabled,
        onSelect = { resolution -> state.change { it.copy(resolution = resolution) } },
    )
    SettingsInsetDivider()
    // Embedding subtitles forces the MKV container on and locks the switch.
    val subtitleMerge = preferences.saveSubtitles && preferences.embedSubtitles
    // The switch shows remuxMkv or the forced state but only ever writes remuxMkv, and it is
    // inactive while forced, so the user's own choice is kept and shows again once embedding is
    // off.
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
    // The submitted text is stored unchanged; the placeholder says an empty value keeps the
    // standard sorting.
    SealTextItem(
        title = "Сортировка форматов",
        glyph = Glyph.Sort,
        value = preferences.formatSort,
        placeholder = "Пусто для стандартной сортировки",
        supporting = "Список полей для yt-dlp -S",
        onSubmit = { fields -> state.change { it.copy(formatSort = fields) } },
    )
    SettingsInsetDivider()
    SettingsSwitchItem(
        title = "Выбирать формат перед скачиванием",
        glyph = Glyph.Settings,
        checked = preferences.chooseFormats,
        onCheckedChange = { choose -> state.change { it.copy(chooseFormats = choose) } },
    )
}
