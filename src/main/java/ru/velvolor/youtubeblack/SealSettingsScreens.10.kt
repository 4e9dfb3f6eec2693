package ru.velvolor.youtubeblack

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable

/**
 * Пункт настроек с текстовым значением: по нажатию открывает [SealTextDialog],
 * сохранённое значение передаётся в [onSave] без пробелов по краям.
 */
@Composable
private fun SealTextItem(
    title: String,
    glyph: Glyph,
    value: String,
    hint: String,
    subtitle: String? = null,
    enabled: Boolean = true,
    numeric: Boolean = false,
    presets: List<String> = emptyList(),
    help: String? = null,
    valid: (String) -> Boolean = ::sealTextItemValid,
    onSave: (String) -> Unit
) {
    // Saveable, so an open dialog reopens after rotation or activity recreation.
    var showDialog by rememberSaveable { mutableStateOf(false) }
    // An explicit subtitle always wins. Otherwise a blank value, including one of only spaces,
    // shows "Выключено" rather than an empty summary.
    SettingsItem(title = title, glyph = glyph, subtitle = subtitle ?: value.ifBlank { "Выключено" }, enabled = enabled) {
        showDialog = true
    }
    if (showDialog) {
        SealTextDialog(
            title = title,
            value = value,
            hint = hint,
            numeric = numeric,
            presets = presets,
            valid = valid,
            help = help,
            onDismiss = { showDialog = false },
            onSave = { text ->
                onSave(text.trim())
                showDialog = false
            }
        )
    }
}

/**
 * Диалог редактирования текстового значения с пресетами и проверкой ввода.
 * Пока диалог выключен ([enabled] = false), закрыть его снаружи нельзя.
 */
@Composable
private fun SealTextDialog(
    title: String,
    value: String,
    hint: String,
    singleLine: Boolean = true,
    numeric: Boolean = false,
    presets: List<String> = emptyList(),
    valid: (String) -> Boolean = ::sealTextDialogValid,
    help: String? = null,
    error: String? = "",
    enabled: Boolean = true,
    onDismiss: () -> Unit,
    onClear: (() -> Unit)? = null,
    onSave: (String) -> Unit
) {
    // Keyed on value, so the draft resets whenever the stored value changes, but otherwise
    // survives recomposition and configuration changes. A half-typed edit stays until value itself
    // changes.
    val state = rememberSaveable(value) { mutableStateOf(value) }
    AlertDialog(
        onDismissRequest = { if (enabled) onDismiss() },
        confirmButton = { sealTextDialogConfirm(onSave, state, enabled, valid) },
        dismissButton = { sealTextDialogDismiss(onDismiss, enabled) },
        title = { Text(title) },
        text = { sealTextDialogContent(help, singleLine, numeric, state, enabled, presets, error, onClear, hint) }
    )
}
