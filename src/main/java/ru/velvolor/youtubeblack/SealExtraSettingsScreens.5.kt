package ru.velvolor.youtubeblack

import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import java.util.UUID

// Content of the yt-dlp command settings page: the command switch, template list,
// template exchange and the last status message.
@Composable
private fun commandSettingsContent(
    context: Context,
    preferences: SealPreferences,
    prefs: SharedPreferences,
    clipboard: ClipboardManager,
): @Composable ColumnScope.() -> Unit {
    val commands = remember { mutableStateOf(loadCommands(prefs)) }
    val shortcuts = remember { mutableStateOf(loadShortcuts(prefs)) }
    val typeSheetOpen = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val editing = remember { mutableStateOf(SavedCommand("", "", "")) }
    val nameOpen = remember { mutableStateOf(false) }
    val conflicts = remember { mutableStateOf(emptySet<String>()) }
    val dialogOpen = remember { mutableStateOf(false) }
    val selectedId = remember { mutableStateOf(prefs.getString("active", null)) }

    return {
        // This is null when the stored active id matches no saved command, for example after that
        // template is removed.
        val selected = commands.value.firstOrNull { it.id == selectedId.value }
        SettingsSection("Команды yt-dlp") {
            // The switch stays enabled while the custom command is on, even with no template
            // selected, so it can always be turned off.
            SettingsSwitchItem(
                "Использовать свою команду",
                Glyph.Settings,
                preferences.customCommand,
                remember(preferences, context, prefs, commands, shortcuts, selectedId, selected) { {
                    select(
                        preferences,
                        context,
                        message,
                        selectedId,
                        prefs,
                        commands,
                        shortcuts,
                        selected,
                        it
                    )
                } },
                enabled = selected != null || preferences.customCommand
            )
            SettingsInsetDivider()
            // New templates are refused once 100 are stored.
            SettingsItem(
                "Новый шаблон",
                Glyph.Edit,
                enabled = commands.value.size < 100,
                onClick = remember { {
                    editing.value = SavedCommand(UUID.randomUUID().toString(), "", "")
                } }
            )
            SettingsInsetDivider()
            SettingsItem("Ярлыки аргументов", Glyph.Sort) { typeSheetOpen.value = true }
        }
        Text(
            "Доступные аргументы yt-dlp\n-f, -S, --remux-video, --audio-format, --audio-quality, --no-mtime, --embed-metadata, --no-embed-metadata, --embed-thumbnail, --no-embed-thumbnail, --sponsorblock-remove.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        if (commands.value.isNotEmpty()) {
            SettingsSection("Шаблоны") {
                commandTemplatesSection(
                    commands,
                    selected,
                    conflicts,
                    nameOpen,
                    editing,
                    dialogOpen
                )
            }
        }
        SettingsSection("Обмен шаблонами") {
            exchangeTemplatesSection(
                conflicts,
                commands,
                clipboard,
                shortcuts,
                prefs,
                selectedId,
                nameOpen,
                message
            )
        }
        // The empty initial message shows nothing.
        message.value.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    }
}

private fun save(
    prefs: SharedPreferences,
    commands: MutableState<List<SavedCommand>>,
    shortcuts: MutableState<List<String>>,
    activeId: MutableState<String?>,
) {
    prefs.edit()
        .putString("commands", encodeCommands(commands.value, shortcuts.value).toString())
        .putString("active", activeId.value)
        .apply()
}

// Makes the command active and stores it in the download settings; an invalid template
// is reported instead when the custom command gets enabled.
private fun select(
    preferences: SealPreferences,
    context: Context,
    message: MutableState<String>,
    activeId: MutableState<String?>,
    prefs: SharedPreferences,
    commands: MutableState<List<SavedCommand>>,
    shortcuts: MutableState<List<String>>,
    command: SavedCommand?,
    enabled: Boolean = preferences.customCommand,
) {
    // Validation runs only when turning the custom command on for an existing template. On failure
    // it returns before anything changes, so the active id and download settings stay as they
    // were. Turning it off or clearing the selection is never blocked.
    if (command != null && enabled) {
        val error = validateTemplate(command.template)
        if (error != null) {
            message.value = error
            return
        }
    }
    // A null command clears the active id as well as disabling the custom command below.
    activeId.value = command?.id
    // Read, copy and write back, so download settings other than these two fields are kept.
    val current = SealDownloadSettings.read(context)
    SealDownloadSettings.write(
        context,
        current.copy(
            customCommand = enabled && command != null,
            commandTemplate = command?.template ?: ""
        )
    )
    save(prefs, commands, shortcuts, activeId)
}
