package ru.velvolor.youtubeblack

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    // Each switch stores a copy of the current preferences with only its own field changed.
    SettingsSwitchItem(
        "Скачивать плейлисты целиком",
        Glyph.Library,
        preferences.wholePlaylist,
        { state.change { current -> current.copy(wholePlaylist = it) } }
    )
    SettingsInsetDivider()
    SettingsSwitchItem(
        "Архив загрузок",
        Glyph.Storage,
        preferences.downloadArchive,
        { state.change { current -> current.copy(downloadArchive = it) } },
        subtitle = "Пропускать ссылки, которые уже были скачаны"
    )
    // The old archive message is cleared before the editor loads, so a stale status is not shown
    // with the new text. The load runs in the coroutine scope instead of blocking the click
    // handler.
    SettingsItem(
        "Редактировать архив",
        Glyph.Edit,
        onClick = {
            setMessage(archiveMessage, "")
            scope.launch { archiveEditor(context, archiveText) }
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
    // Disabled while SponsorBlock is off. A blank entry is saved as "default" rather than an empty
    // string, so the category list is never stored empty.
    SealTextItem(
        "Категории SponsorBlock",
        Glyph.Edit,
        preferences.sponsorCategories,
        "Например, sponsor,intro",
        enabled = preferences.sponsorBlock,
        onValidChange = { value ->
            state.change { current -> current.copy(sponsorCategories = value.ifBlank { "default" }) }
        }
    )
}

// Closes the archive editor by clearing its text.
private fun closeArchiveEditor(archiveText: MutableState<String?>) {
    clearMessage(archiveText, null)
}

private fun saveArchiveEdits(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    message: MutableState<String>,
    context: Context,
    text: MutableState<String>
) {
    saveArchive(scope, saving, message, context, text, null)
}
