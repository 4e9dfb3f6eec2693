package ru.velvolor.youtubeblack

import android.content.ClipboardManager
import android.content.SharedPreferences
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

// The command list with its selection controls, and the share and import rows of the
// seal command settings. Members declared elsewhere in this file and used here:
//
// private fun commands(state: MutableState<List<SavedCommand>>): List<SavedCommand>
// private fun isSelectionMode(state: MutableState<Boolean>): Boolean
// private fun setSelectionMode(state: MutableState<Boolean>, value: Boolean)
// private fun selectedIds(state: MutableState<Set<String>>): Set<String>
// private fun setSelectAllRequested(state: MutableState<Boolean>, value: Boolean)
// private fun setSelectedCommand(state: MutableState<SavedCommand>, command: SavedCommand)
// private fun setSelectedIds(state: MutableState<Set<String>>, ids: Set<String>)
// fun copyTemplates(manager: ClipboardManager, selectionMode: MutableState<Boolean>, clearState: MutableState<Boolean>, commands: MutableState<List<SavedCommand>>, selectedIds: MutableState<Set<String>>, selectionDone: MutableState<Boolean>)
// fun importFromClipboard(manager: ClipboardManager, commands: MutableState<List<SavedCommand>>, selectedIds: MutableState<Set<String>>, preferences: SharedPreferences, refreshState: MutableState<Boolean>, selectionDone: MutableState<Boolean>)

@Composable
internal fun ColumnScope.commandListContent(
    commands: MutableState<List<SavedCommand>>,
    selectedCommand: SavedCommand?,
    selectionMode: MutableState<Boolean>,
    selectedIds: MutableState<Set<String>>,
    selectedCommandState: MutableState<SavedCommand>,
    selectAllRequested: MutableState<Boolean>,
) {
    val saved = commands(commands)
    saved.forEachIndexed { idx, command ->
        if (idx > 0) SettingsInsetDivider()
        // In selection mode each row becomes a checkbox, so tapping a command cannot change the
        // selected command until the mode is left.
        if (isSelectionMode(selectionMode)) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(
                    checked = selectedIds(selectedIds).contains(command.id),
                    onCheckedChange = { checked ->
                        onCommandCheckedChange(command, selectedIds, checked)
                    },
                )
                Text(command.name, style = MaterialTheme.typography.bodyMedium)
            }
        } else {
            // Only the command whose id matches selectedCommand gets a value text. When
            // selectedCommand is null, no row is marked.
            SettingsItem(
                title = command.name,
                glyph = Glyph.Edit,
                subtitle = command.template,
                value = if (selectedCommand?.id == command.id) "\u0412\u044b\u0431\u0440\u0430\u043d" else null,
                onClick = {
                    onCommandSelected(command, selectedCommandState)
                },
            )
        }
    }
    Row(
        modifier = Modifier.padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        TextButton(onClick = { onSelectionToggle(selectionMode, selectedIds) }) {
            selectionButtonLabel(selectionMode)
        }
        if (isSelectionMode(selectionMode)) {
            // This button shows only in selection mode and is enabled only once at least one
            // command is checked.
            TextButton(
                onClick = { onSelectAllClick(selectAllRequested) },
                enabled = selectedIds(selectedIds).isNotEmpty(),
            ) {
                Text(stringResource(R.string.select_all_commands))
            }
        }
    }
}

private fun onCommandCheckedChange(
    command: SavedCommand,
    selectedIds: MutableState<Set<String>>,
    checked: Boolean,
) {
    // The state gets a new set rather than a mutated one. Adding an id that is already present, or
    // removing one that is absent, leaves the set unchanged.
    val currentIds = selectedIds(selectedIds)
    setSelectedIds(selectedIds, if (checked) currentIds + command.id else currentIds - command.id)
}

private fun onCommandSelected(
    command: SavedCommand,
    selectedCommand: MutableState<SavedCommand>,
) {
    setSelectedCommand(selectedCommand, command)
}

private fun onSelectionToggle(
    selectionMode: MutableState<Boolean>,
    selectedIds: MutableState<Set<String>>,
) {
    // Entering or leaving selection mode always clears the checked ids, so every selection session
    // starts empty and ids from an earlier session never carry over.
    val nextMode = !isSelectionMode(selectionMode)
    setSelectionMode(selectionMode, nextMode)
    setSelectedIds(selectedIds, emptySet())
}

/**
 * This only raises a request flag; checking every command is left to whatever observes
 * selectAllRequested.
 */
private fun onSelectAllClick(selectAllRequested: MutableState<Boolean>) {
    setSelectAllRequested(selectAllRequested, true)
}

@Composable
private fun RowScope.selectionButtonLabel(selectionMode: MutableState<Boolean>) {
    // The label follows the current mode, so the same button both enters and leaves selection
    // mode.
    Text(
        text = if (isSelectionMode(selectionMode)) {
            "\u041e\u0442\u043c\u0435\u043d\u0430"
        } else {
            "\u0412\u044b\u0431\u0440\u0430\u0442\u044c \u043d\u0435\u0441\u043a\u043e\u043b\u044c\u043a\u043e"
        },
    )
}

@Composable
internal fun ColumnScope.shareAndImportContent(
    selectionMode: MutableState<Boolean>,
    selectedIds: MutableState<Set<String>>,
    refreshState: MutableState<Boolean>,
    clearState: MutableState<Boolean>,
    selectionDone: MutableState<Boolean>,
    commands: MutableState<List<SavedCommand>>,
    preferences: android.content.SharedPreferences,
    manager: ClipboardManager,
) {
    // Copying is disabled while there are no commands. Import stays enabled because it can add
    // commands to an empty list.
    val enabled = commands(commands).isNotEmpty()
    SettingsItem(
        title = "\u0421\u043a\u043e\u043f\u0438\u0440\u043e\u0432\u0430\u0442\u044c \u0448\u0430\u0431\u043b\u043e\u043d\u044b",
        glyph = Glyph.Share,
        enabled = enabled,
        onClick = {
            copyTemplates(
                manager = manager,
                selectionMode = selectionMode,
                clearState = clearState,
                commands = commands,
                selectedIds = selectedIds,
                selectionDone = selectionDone,
            )
        },
    )
    SettingsInsetDivider()
    SettingsItem(
        title = "\u0418\u043c\u043f\u043e\u0440\u0442 \u0438\u0437 \u0431\u0443\u0444\u0435\u0440\u0430 \u043e\u0431\u043c\u0435\u043d\u0430",
        glyph = Glyph.Download,
        onClick = {
            importFromClipboard(manager, commands, selectedIds, preferences, refreshState, selectionDone)
        },
    )
}
