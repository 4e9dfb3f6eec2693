package ru.velvolor.youtubeblack

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import org.json.JSONArray
import org.json.JSONObject

private const val MAX_SHORTCUTS = 100
private const val MAX_SHORTCUT_CHARS = 2048

@Composable
private fun SealCommandSaveButton(
    errorState: MutableState<String?>,
    templateState: MutableState<String>,
    command: SavedCommand,
    nameState: MutableState<String>,
    commands: MutableState<List<SavedCommand>>,
    preferences: SealPreferences,
    selectTemplateState: MutableState<String>,
    context: Context,
    preferences1: SharedPreferences,
    shortcuts: MutableState<List<String>>,
    selectNameState: MutableState<String>,
    editorState: MutableState<SavedCommand?>
) {
    // Whitespace-only name or template keeps Save disabled. The saved values are trimmed.
    val z = !getNameText(nameState).isBlank() && !getTemplateText(templateState).isBlank()
    TextButton(
        onClick = {
            setErrorText(errorState, validateTemplate(getTemplateText(templateState)))
            if (getErrorText(errorState) != null) {
                // An invalid template leaves the editor open with the parse error shown, and
                // nothing is stored.
                return@TextButton
            }
            val command1 = command.copy(
                name = getNameText(nameState).trim(),
                template = getTemplateText(templateState).trim()
            )
            val current = getSavedCommands(commands)
            val list = if (current.any { it.id == command.id }) {
                // An existing id is replaced in place, which keeps list order. A new id is
                // appended at the end instead.
                current.map { if (it.id == command.id) command1 else it }
            } else {
                current + command1
            }
            setSavedCommands(commands, list)
            selectCommand(
                preferences,
                context,
                selectNameState,
                selectTemplateState,
                preferences1,
                commands,
                shortcuts,
                command1
            )
            setEditingCommand(editorState, null)
        },
        enabled = z
    ) {
        ComposableSingletonsSealExtraSettingsScreens.saveButtonText()
    }
}

@Composable
private fun SealCommandCancelButton(editorState: MutableState<SavedCommand?>) {
    TextButton(
        onClick = {
            setEditingCommand(editorState, null)
        }
    ) {
        ComposableSingletonsSealExtraSettingsScreens.cancelButtonText()
    }
}

private fun dismissEditorDialog(editorOpen: MutableState<Boolean>) {
    setEditorOpen(editorOpen, false)
}

@Composable
private fun SealCommandDeleteButton(
    commands: MutableState<List<SavedCommand>>,
    command: SavedCommand?,
    preferences: SealPreferences,
    templateState: MutableState<String>,
    context: Context,
    preferences1: SharedPreferences,
    shortcuts: MutableState<List<String>>,
    editorOpen: MutableState<Boolean>,
    deleteOpen: MutableState<Boolean>,
    selectedIds: MutableState<Set<String>>,
    nameState: MutableState<String>
) {
    TextButton(
        onClick = {
            val remaining = getSavedCommands(commands).filter { !getSelectedIds(selectedIds).contains(it.id) }
            setSavedCommands(commands, remaining)
            if (command != null && getSelectedIds(selectedIds).contains(command.id)) {
                selectCommand(
                    preferences,
                    context,
                    nameState,
                    templateState,
                    preferences1,
                    commands,
                    shortcuts,
                    getSavedCommands(commands).firstOrNull()
                )
            } else {
                // The selection did not change, so only the reduced list is written out.
                saveCommands(preferences1, commands, shortcuts, templateState)
            }
            setEditorOpen(editorOpen, false)
            setDeleteOpen(deleteOpen, false)
            setSelectedIds(selectedIds, emptySet())
        }
    ) {
        ComposableSingletonsSealExtraSettingsScreens.deleteButtonText()
    }
}

@Composable
private fun SealCommandCloseEditorButton(editorOpen: MutableState<Boolean>) {
    TextButton(
        onClick = {
            setEditorOpen(editorOpen, false)
        }
    ) {
        ComposableSingletonsSealExtraSettingsScreens.dismissButtonText()
    }
}

private fun createShortcutsTextState(shortcuts: MutableState<List<String>>) =
    mutableStateOf(getShortcutList(shortcuts).joinToString("\n"))

private fun getShortcutsText(state: MutableState<String>): String = state.value

private fun dismissImportDialog(importOpen: MutableState<Boolean>) {
    setImportOpen(importOpen, false)
}

@Composable
private fun SealCommandShortcutsField(state: MutableState<String>) {
    OutlinedTextField(
        value = getShortcutsText(state),
        onValueChange = { setShortcutsText(state, it.take(MAX_SHORTCUT_CHARS)) },
        label = ComposableSingletonsSealExtraSettingsScreens.shortcutsFieldLabel,
        minLines = 4
    )
}

@Composable
private fun SealCommandSaveShortcutsButton(
    shortcutList: MutableState<List<String>>,
    shortcutsInput: MutableState<String>,
    preferences: SharedPreferences,
    commands: MutableState<List<SavedCommand>>,
    shortcutsText: MutableState<String>,
    importOpen: MutableState<Boolean>
) {
    TextButton(
        onClick = {
            val shortcuts = getShortcutsText(shortcutsInput).lines()
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .distinct()
                .take(MAX_SHORTCUTS)
            setShortcutList(shortcutList, shortcuts)
            saveCommands(preferences, commands, shortcutList, shortcutsText)
            setImportOpen(importOpen, false)
        }
    ) {
        ComposableSingletonsSealExtraSettingsScreens.saveShortcutsButtonText()
    }
}

@Composable
private fun SealCommandImportCancelButton(importOpen: MutableState<Boolean>) {
    TextButton(
        onClick = {
            setImportOpen(importOpen, false)
        }
    ) {
        ComposableSingletonsSealExtraSettingsScreens.cancelImportButtonText()
    }
}

/**
 * Returns null when parseSealCommand succeeds. An exception without a message still yields a
 * non-null error text.
 */
private fun validateTemplate(template: String): String? =
    runCatching { parseSealCommand(template) }.exceptionOrNull()?.let { it.message ?: "Не удалось разобрать аргументы" }

/**
 * The result has the shape {"templates":[{"id","name","template"}],"shortcuts":[{"option"}]}, with
 * both arrays in list order.
 */
private fun encodeCommands(commands: List<SavedCommand>, shortcuts: List<String>): JSONObject {
    val root = JSONObject()
    val list = JSONArray()
    commands.forEach { command ->
        list.put(JSONObject().put("id", command.id).put("name", command.name).put("template", command.template))
    }
    root.put("templates", list)
    val shortcutList = JSONArray()
    shortcuts.forEach { option -> shortcutList.put(JSONObject().put("option", option)) }
    return root.put("shortcuts", shortcutList)
}
