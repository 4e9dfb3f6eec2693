/*
 * Builds the subtitle settings page from a remembered settings state and writes each change back
 * into it. Each row reads one field from the current preferences snapshot and calls a private
 * setter, which hands state.change a transform returning a copy of the preferences with only that
 * field replaced. Two switches can be toggled only while another option is on: translation needs
 * automatic subtitles, and keeping separate files needs embedding. Row callbacks are remembered
 * with the state as key, so they keep the same identity across recompositions.
 */
package ru.velvolor.youtubeblack

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import java.util.Locale

@Composable
fun SealSubtitleSettings(scrollState: ScrollState, onBack: () -> Unit) {
    val state = rememberSealSettings()
    // Every row on the page reads from this one snapshot taken during composition, not from the
    // state at the moment the row is clicked.
    val prefs = state.value
    SealSettingsPage(SettingsDestination.Subtitles.title, scrollState, onBack) {
        SettingsSection("Субтитры YouTube") {
            val glyph = Glyph.Subtitles
            val saveSubtitles = prefs.saveSubtitles
            // Keyed on state, so the lambda is rebuilt only when rememberSealSettings returns a
            // different state object.
            val function = remember(state) { { it: Boolean -> setSaveSubtitles(state, it) } }
            SettingsSwitchItem(
                title = "Скачивать субтитры",
                glyph = glyph,
                checked = saveSubtitles,
                onCheckedChange = function,
            )
            SettingsInsetDivider()
            val glyph2 = Glyph.Subtitles
            val subtitleLanguages = prefs.subtitleLanguages
            // The only preset is the same string that withSubtitleLanguages falls back to, so
            // choosing it restores the default.
            val list = listOf("en.*,.*-orig")
            val function2 = remember(state) {
                { value: String -> setSubtitleLanguages(state, value) }
            }
            SealTextItem(
                title = "Языки субтитров",
                glyph = glyph2,
                value = subtitleLanguages,
                hint = "Например, ru,en.*",
                presets = list,
                onSave = function2,
            )
            SettingsInsetDivider()
            val value2 = prefs.subtitleFormat
            SealChoiceItem(
                title = "Конвертировать субтитры",
                glyph = Glyph.Refresh,
                options = listOf("", "ass", "lrc", "srt", "vtt"),
                selected = value2,
                // An empty format means the subtitles are kept as downloaded
                label = remember {
                    { value: String ->
                        if (value.isEmpty()) "Не конвертировать" else value.uppercase(Locale.ROOT)
                    }
                },
                onSelect = remember(state) {
                    { value: String -> setSubtitleFormat(state, value) }
                },
            )
            SettingsInsetDivider()
            val glyph3 = Glyph.CaptionSettings
            val autoSubtitles = prefs.autoSubtitles
            val function3 = remember(state) { { it: Boolean -> setAutoSubtitles(state, it) } }
            SettingsSwitchItem(
                title = "Автоматические субтитры",
                glyph = glyph3,
                checked = autoSubtitles,
                onCheckedChange = function3,
            )
            SettingsInsetDivider()
            val glyph4 = Glyph.CaptionSettings
            val translatedSubtitles = prefs.translatedSubtitles
            val function4 = remember(state) { { it: Boolean -> setTranslatedSubtitles(state, it) } }
            // Turning automatic subtitles off only disables this switch; setAutoSubtitles leaves
            // translatedSubtitles untouched, so its stored value remains and shows again when the
            // switch is re-enabled.
            SettingsSwitchItem(
                title = "Автоматический перевод субтитров",
                glyph = glyph4,
                checked = translatedSubtitles,
                onCheckedChange = function4,
                enabled = prefs.autoSubtitles,
            )
            SettingsInsetDivider()
            val glyph5 = Glyph.Subtitles
            val embedSubtitles = prefs.embedSubtitles
            val function5 = remember(state) { { it: Boolean -> setEmbedSubtitles(state, it) } }
            SettingsSwitchItem(
                title = "Встраивать субтитры в видео",
                glyph = glyph5,
                checked = embedSubtitles,
                onCheckedChange = function5,
            )
            SettingsInsetDivider()
            val glyph6 = Glyph.Storage
            val keepSubtitles = prefs.keepSubtitles
            val function6 = remember(state) { { it: Boolean -> setKeepSubtitles(state, it) } }
            // Depends on embedSubtitles the same way: disabling embedding greys this switch out
            // but keeps its stored value.
            SettingsSwitchItem(
                title = "Сохранять отдельные файлы субтитров",
                glyph = glyph6,
                checked = keepSubtitles,
                onCheckedChange = function6,
                enabled = prefs.embedSubtitles,
            )
        }
    }
}

/**
 * Each setter below follows one pattern: state.change receives a function from the previous
 * preferences to a copy that differs in a single field. Because only that field changes, updating
 * one option never resets another.
 */
private fun setSaveSubtitles(state: SealSettingsState, enabled: Boolean) {
    state.change { it.withSaveSubtitles(enabled) }
}

private fun SealPreferences.withSaveSubtitles(value: Boolean): SealPreferences {
    return copy(saveSubtitles = value)
}

private fun setSubtitleLanguages(state: SealSettingsState, languages: String) {
    state.change { it.withSubtitleLanguages(languages) }
}

private fun SealPreferences.withSubtitleLanguages(value: String): SealPreferences {
    // Blank input such as "" or "   " stores the default "en.*,.*-orig" instead, so the value is
    // never left blank. Non-blank input is stored exactly as typed, without trimming, so " ru "
    // keeps its spaces.
    return copy(subtitleLanguages = value.ifBlank { "en.*,.*-orig" })
}

private fun setSubtitleFormat(state: SealSettingsState, format: String) {
    state.change { it.withSubtitleFormat(format) }
}

private fun SealPreferences.withSubtitleFormat(value: String): SealPreferences {
    // The value is stored unchecked. The empty string from the options list is kept as is and
    // means no conversion.
    return copy(subtitleFormat = value)
}

private fun setAutoSubtitles(state: SealSettingsState, enabled: Boolean) {
    state.change { it.withAutoSubtitles(enabled) }
}

private fun SealPreferences.withAutoSubtitles(value: Boolean): SealPreferences {
    return copy(autoSubtitles = value)
}

private fun setTranslatedSubtitles(state: SealSettingsState, enabled: Boolean) {
    state.change { it.withTranslatedSubtitles(enabled) }
}

private fun SealPreferences.withTranslatedSubtitles(value: Boolean): SealPreferences {
    return copy(translatedSubtitles = value)
}

private fun setEmbedSubtitles(state: SealSettingsState, enabled: Boolean) {
    state.change { it.withEmbedSubtitles(enabled) }
}

private fun SealPreferences.withEmbedSubtitles(value: Boolean): SealPreferences {
    return copy(embedSubtitles = value)
}

private fun setKeepSubtitles(state: SealSettingsState, enabled: Boolean) {
    state.change { it.withKeepSubtitles(enabled) }
}

private fun SealPreferences.withKeepSubtitles(value: Boolean): SealPreferences {
    return copy(keepSubtitles = value)
}
