package ru.velvolor.youtubeblack

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.edit
import java.util.UUID

private val defaultShortcuts = listOf("--no-mtime", "--embed-metadata", "--embed-thumbnail", "--remux-video mkv")

@Composable
fun SealCommandSettings(scrollState: ScrollState, onBack: () -> Unit) {
    val context = LocalContext.current
    val clipboard = context.getSystemService(ClipboardManager::class.java)
    val store = remember(context) { context.getSharedPreferences("download-command-templates", Context.MODE_PRIVATE) }
    val changes by SealDownloadSettings.changes.collectAsState()
    // Re-read on every emission of SealDownloadSettings.changes, so current follows settings saved
    // elsewhere.
    val current = remember(changes) { SealDownloadSettings.read(context) }
    // Without saved commands, a single default command is built from the current template.
    var commands by remember(store) {
        // Both reads decode the same entry: the first part is the command list and the second is
        // the shortcut list. Each falls back on its own when the entry is absent or decodes to
        // null.
        val saved = store.getString("commands", null)?.decodeCommands()?.first
        val template = SealDownloadSettings.read(context).commandTemplate
        mutableStateOf(saved
            ?: listOf(SavedCommand("default", "По умолчанию", template.ifBlank { "-S \"res:720,ext\" --embed-metadata" })))
    }
    var shortcuts by remember(store) {
        mutableStateOf(store.getString("commands", null)?.decodeCommands()?.second ?: defaultShortcuts)
    }
    var activeId by remember(store) { mutableStateOf(store.getString("active", null)) }
    var editingCommand by remember { mutableStateOf<SavedCommand?>(null) }
    var showShortcutSettings by rememberSaveable { mutableStateOf(false) }
    var newCommandName by rememberSaveable { mutableStateOf("") }
    var selectedShortcuts by remember { mutableStateOf(setOf<String>()) }
    var showSaveConfirm by rememberSaveable { mutableStateOf(false) }
    var shortcutDraft by remember { mutableStateOf("") }
    // Selection falls back in order: the stored active id, then the command whose template equals
    // the current download template, then the first command. With no active id stored, the row
    // matching the live settings is checked.
    val selectedCommand = commands.firstOrNull { it.id == activeId } ?: commands.firstOrNull { it.template == current.commandTemplate } ?: commands.firstOrNull()

    SealSettingsPage(SettingsDestination.Commands.title, scrollState, onBack) {
        SettingsSection {
            // Opening the shortcut dialog also preloads the option selection from the selected
            // command's template.
            SettingsItem(
                glyph = Glyph.Sort,
                title = "Вес после поиска",
                value = selectedCommand?.name ?: "Команды для загрузки",
                onClick = {
                    selectedShortcuts = selectedCommand?.template.shortcutIds()
                    showShortcutSettings = true
                }
            )
        }
        SettingsSection {
            commands.forEachIndexed { index, command ->
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    RadioButton(
                        selected = selectedCommand?.id == command.id,
                        onClick = {
                            activeId = command.id
                            store.edit { putString("active", command.id) }
                            SealDownloadSettings.useCommand(context, command.template)
                        }
                    )
                    Text(command.name, style = MaterialTheme.typography.bodyLarge, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f).padding(vertical = 18.dp))
                    IconButton(onClick = { clipboard?.setPrimaryClip(ClipData.newPlainText(command.name, command.template)) }) { Icon(Icons.Default.ContentCopy, "Копировать команду") }
                    // The first command has no edit button, and the first two have no delete
                    // button.
                    if (index > 0) IconButton(onClick = { editingCommand = command }) { Icon(Icons.Default.Edit, "Редактировать команду") }
                    // Only rows from the third on can be deleted, so a delete always leaves at
                    // least two commands and the fallback below is never empty.
                    if (index > 1) IconButton(onClick = {
                        commands = commands.filterNot { it.id == command.id }
                        if (activeId == command.id) {
                            // commands already holds the filtered list here, so the active choice
                            // moves to the first remaining command and its template is applied.
                            activeId = commands.firstOrNull()?.id
                            commands.firstOrNull()?.let { SealDownloadSettings.useCommand(context, it.template) }
                        }
                        store.edit {
                            // The "commands" entry stores the command list and the shortcut list
                            // together, so every write must pass the current shortcuts or they
                            // would be lost.
                            putString("commands", commands.encodeCommands(shortcuts))
                            putString("active", activeId)
                        }
                    }) { Icon(Icons.Default.Delete, "Удалить команду") }
                    if (index > 0) IconButton(onClick = { }) { Icon(Icons.Default.DragHandle, "Переместить") }
                }
                // Dividers go only between rows, never after the last one.
                if (index < commands.lastIndex) PencilDivider()
            }
        }
        SettingsSection {
            OutlinedTextField(value = newCommandName, onValueChange = { newCommandName = it }, label = { Text("Название") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(value = shortcutDraft, onValueChange = { shortcutDraft = it }, label = { Text("Команда") }, minLines = 2, keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None), modifier = Modifier.fillMaxWidth())
            // Builds one space-separated line by stripping the brackets from the collection's
            // string form and replacing its separators. For example, ["--no-mtime",
            // "--embed-metadata"] becomes "--no-mtime --embed-metadata". This overwrites whatever
            // was typed in the draft.
            ShortcutEditor(selectedShortcuts, { selectedShortcuts = it }, { shortcutDraft = selectedShortcuts.orderedShortcuts().toString().drop(1).dropLast(1).replace(", ", " ") }, {}, {})
            TextButton(onClick = { showSaveConfirm = true }) { Text("Добавить команду") }
        }
    }

    editingCommand?.let { command ->
        var name by rememberSaveable(command.id) { mutableStateOf(command.name) }
        // Keyed by command id, so opening another command starts from its own name and template.
        var draft by rememberSaveable(command.id) { mutableStateOf(command.template) }
        var editShortcuts by rememberSaveable(command.id) { mutableStateOf(setOf<String>()) }
        // Saving keeps the old name when the field is blank. It applies the new template to the
        // settings only when this command is active.
        AlertDialog(
            onDismissRequest = { editingCommand = null },
            title = { Text("Редактировать команду") },
            text = {
                androidx.compose.foundation.layout.Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Название") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(value = draft, onValueChange = { draft = it }, label = { Text("Команда") }, minLines = 4, keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None), modifier = Modifier.fillMaxWidth().heightIn(max = 260.dp))
                    // The option set starts empty, not parsed from draft, and applying it replaces
                    // the whole draft with only the selected options.
                    ShortcutEditor(editShortcuts, { editShortcuts = it }, { draft = editShortcuts.orderedShortcuts().toString().drop(1).dropLast(1).replace(", ", " ") }, {}, {})
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    commands = commands.map { if (it.id == command.id) it.copy(name = name.ifBlank { command.name }, template = draft) else it }
                    store.edit { putString("commands", commands.encodeCommands(shortcuts)) }
                    if (activeId == command.id) SealDownloadSettings.useCommand(context, draft)
                    editingCommand = null
                }) { Text("Сохранить") }
            },
            dismissButton = { TextButton(onClick = { editingCommand = null }) { Text("Отмена") } },
        )
    }

    if (showSaveConfirm) {
        // A blank draft falls back to the selected command's template, then to the current
        // settings template. A blank name reuses the template as the name. The new command becomes
        // active and is applied at once.
        AlertDialog(
            onDismissRequest = { showSaveConfirm = false },
            title = { Text("Добавить команду?") },
            confirmButton = {
                TextButton(onClick = {
                    val template = shortcutDraft.ifBlank { selectedCommand?.template ?: current.commandTemplate }
                    val command = SavedCommand(UUID.randomUUID().toString(), newCommandName.ifBlank { template }, template)
                    commands = commands + command
                    activeId = command.id
                    store.edit {
                        putString("commands", commands.encodeCommands(shortcuts))
                        putString("active", activeId)
                    }
                    SealDownloadSettings.useCommand(context, template)
                    newCommandName = ""
                    selectedShortcuts = setOf()
                    shortcutDraft = ""
                    showSaveConfirm = false
                }) { Text("Сохранить") }
            },
            dismissButton = { TextButton(onClick = { showSaveConfirm = false }) { Text("Отмена") } },
        )
    }

    if (showShortcutSettings) {
        // One shortcut option per line.
        var shortcutsText by rememberSaveable { mutableStateOf(shortcuts.joinToString("\n")) }
        // Saving trims each line and drops empty ones, so clearing the field stores an empty list.
        // The command list and active id are rewritten with it.
        AlertDialog(
            onDismissRequest = { showShortcutSettings = false },
            title = { Text("Быстрые опции") },
            text = {
                OutlinedTextField(value = shortcutsText, onValueChange = { shortcutsText = it }, label = { Text("Опции, по одной в строке") }, minLines = 4, keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None), modifier = Modifier.fillMaxWidth().heightIn(max = 260.dp))
            },
            confirmButton = {
                TextButton(onClick = {
                    shortcuts = shortcutsText.lines().map { it.trim() }.filter { it.isNotEmpty() }
                    store.edit {
                        putString("commands", commands.encodeCommands(shortcuts))
                        putString("active", activeId)
                    }
                    showShortcutSettings = false
                }) { Text("Сохранить") }
            },
            dismissButton = { TextButton(onClick = { showShortcutSettings = false }) { Text("Отмена") } },
        )
    }
}
