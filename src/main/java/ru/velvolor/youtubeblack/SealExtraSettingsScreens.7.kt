package ru.velvolor.youtubeblack

import android.content.ClipData
import android.content.ClipboardManager
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.UUID
import kotlin.collections.distinct
import kotlin.collections.distinctBy

private const val MAX_COMMANDS = 100
private const val MAX_TEMPLATE_LENGTH = 2048

internal fun copyTemplatesToClipboard(
    manager: ClipboardManager,
    selectionMode: MutableState<Boolean>,
    selectedCommandIds: MutableState<Set<String>>,
    commands: MutableState<List<SavedCommand>>,
    shortcuts: MutableState<List<String>>,
    status: MutableState<String>,
) {
    // Selection mode with nothing selected exports every command, not an empty list.
    val exported =
        if (selectionMode.value && selectedCommandIds.value.isNotEmpty()) {
            commands.value.filter { command ->
                command.id in selectedCommandIds.value
            }
        } else {
            commands.value
        }
    manager.setPrimaryClip(
        ClipData.newPlainText(
            "Шаблоны YouTube Black",
            encodeCommands(exported, shortcuts.value).toString(),
        )
    )
    status.value = "Шаблоны скопированы"
}

internal fun importTemplatesFromClipboard(
    manager: ClipboardManager,
    commands: MutableState<List<SavedCommand>>,
    shortcuts: MutableState<List<String>>,
    preferences: SharedPreferences,
    saveMessage: MutableState<String>,
    status: MutableState<String>,
) {
    val parsed = decodeCommands(
        manager.primaryClip?.getItemAt(0)?.text?.toString().orEmpty(),
    )
    // Only commands whose template passes validateTemplate are imported; shortcuts are not
    // validated.
    val compatibleImportedCommands = parsed.first.filter { command ->
        validateTemplate(command.template) == null
    }
    // The total grows only if at least one new command or shortcut survived deduplication and the
    // cap; the status below depends on this.
    val before = commands.value.size + shortcuts.value.size
    // Imported commands get fresh ids; duplicates by name and template are dropped.
    commands.value =
        (
            commands.value +
                compatibleImportedCommands.map { command ->
                    command.copy(id = UUID.randomUUID().toString())
                }
            ).distinctBy { command -> command.name to command.template }
            .take(MAX_COMMANDS)
    shortcuts.value =
        (shortcuts.value + parsed.second)
            .distinct()
            .take(MAX_COMMANDS)
    // Saved only after both lists are updated, so commands and shortcuts are persisted together.
    saveCommandSettings(preferences, commands, shortcuts, saveMessage)
    status.value =
        when {
            // The combined case must be checked before the two single ones, or it would never be
            // reported.
            before < commands.value.size + shortcuts.value.size &&
                compatibleImportedCommands.size < parsed.first.size -> "Импортированы совместимые шаблоны"
            before < commands.value.size + shortcuts.value.size -> "Шаблоны импортированы"
            compatibleImportedCommands.size < parsed.first.size -> "В шаблонах есть неподдерживаемые аргументы"
            else -> "Новых шаблонов нет"
        }
}

internal fun SavedCommand.nameState(): MutableState<String> = mutableStateOf(name)

internal fun MutableState<String>.nameValue(): String = value

internal fun SavedCommand.templateState(): MutableState<String> = mutableStateOf(template)

internal fun MutableState<String>.templateValue(): String = value

internal fun errorState(): MutableState<String?> = mutableStateOf<String?>(null)

internal fun MutableState<String?>.errorValue(): String? = value

internal fun clearEditing(editingCommand: MutableState<SavedCommand?>) {
    editingCommand.value = null
}

@Composable
internal fun commandEditorColumn(
    commandName: MutableState<String>,
    commandTemplate: MutableState<String>,
    commandError: MutableState<String?>,
    shortcuts: MutableState<List<String>>,
) {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        OutlinedTextField(
            value = commandName.nameValue(),
            onValueChange = remember(commandName) {
                {
                        value ->
                    commandName.value = value.take(80)
                }
            },
            label = { Text("Имя") },
            singleLine = true,
        )
        OutlinedTextField(
            value = commandTemplate.templateValue(),
            onValueChange = remember(commandTemplate, commandError) {
                {
                        value ->
                    commandTemplate.value = value.take(MAX_TEMPLATE_LENGTH)
                    // Any edit clears the previous validation error until it is checked again.
                    commandError.value = null
                }
            },
            label = { Text("Шаблон параметров, не полная команда") },
            supportingText = {
                commandError.errorValue()?.let { message -> Text(message) }
            },
            isError = commandError.errorValue() != null,
            minLines = 3,
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            shortcuts.value.forEach { shortcut ->
                AssistChip(
                    onClick = remember(shortcut, commandTemplate, commandError) {
                        {
                            // trimStart drops the joining space when the template is empty: ""
                            // plus "-x" gives "-x", not " -x". take can cut the appended shortcut
                            // short at MAX_TEMPLATE_LENGTH.
                            commandTemplate.value =
                                "${commandTemplate.templateValue()} $shortcut"
                                    .trimStart()
                                    .take(MAX_TEMPLATE_LENGTH)
                            commandError.value = null
                        }
                    },
                    label = { Text(shortcut) },
                )
            }
        }
    }
}
