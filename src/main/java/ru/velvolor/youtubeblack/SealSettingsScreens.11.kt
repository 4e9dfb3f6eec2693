package ru.velvolor.youtubeblack

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

// Body of the text dialog: optional description, the input field, one button per
// suggested value, an error line and an optional browse button.
@Composable
private fun sealTextDialogContent(
    description: String?,
    singleLine: Boolean,
    numeric: Boolean,
    text: MutableState<String>,
    valid: Boolean,
    defaultNames: List<String>,
    error: String,
    browse: (() -> Unit)?,
    label: String
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        description?.let {
            Text(
                it,
                style = MaterialTheme.typography.bodySmall
            )
        }

        // While valid is false the field is disabled, as is the browse button, so only suggestion
        // buttons can still change the text. Multi-line mode shows 4 to 9 lines.
        OutlinedTextField(
            value = text.value,
            onValueChange = {
                text.value = it
            },
            label = { Text(label) },
            modifier = Modifier
                .fillMaxWidth(),
            enabled = valid,
            keyboardOptions = KeyboardOptions(
                keyboardType = if (numeric) KeyboardType.Number else KeyboardType.Text
            ),
            minLines = if (singleLine) 1 else 4,
            maxLines = if (singleLine) 1 else 9,
            singleLine = singleLine
        )

        // Each suggestion replaces the whole text rather than appending, and stays clickable even
        // when valid is false.
        defaultNames.forEach { defaultName ->
            TextButton(
                onClick = {
                    text.value = defaultName
                }
            ) {
                Text(defaultName)
            }
        }

        // An empty error string means no error line is shown.
        if (error.isNotEmpty()) {
            Text(
                error,
                color = MaterialTheme.colorScheme.error
            )
        }

        browse?.let {
            TextButton(
                onClick = it,
                enabled = valid
            ) {
                Text(stringResource(R.string.dialog_edit_text_browse))
            }
        }
    }
}

@Composable
private fun sealTextDialogConfirm(
    confirm: (String) -> Unit,
    valid: Boolean,
    text: MutableState<String>,
    validate: (String) -> Boolean
) {
    // The check runs on the trimmed text, but confirm receives text.value as typed, untrimmed, so
    // whitespace-only differences reach the caller. Both valid and validate must pass.
    TextButton(
        enabled = valid && validate(text.value.trim()),
        onClick = {
            confirm(text.value)
        }
    ) {
        Text(stringResource(android.R.string.ok))
    }
}

@Composable
private fun sealTextDialogDismiss(
    dismiss: () -> Unit,
    keepValidDialogOpen: Boolean
) {
    // Cancel is clickable only while keepValidDialogOpen is true.
    TextButton(
        onClick = dismiss,
        enabled = keepValidDialogOpen
    ) {
        Text(stringResource(android.R.string.cancel))
    }
}
