/*
 * Shows a modal dialog that asks for a nine-digit PIN and passes it to PrnPresentation.unlock. On
 * success it plays confirm haptics and closes through onDismiss. Otherwise it plays reject haptics
 * and flags the field as wrong until the next edit. The pin and wrong values are remembered state,
 * so they survive recomposition but start fresh each time the dialog enters composition.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

@Composable
fun PrnPinDialog(onDismiss: () -> Unit) {
    // Captured here because submit needs it for unlock's shared-preferences access.
    val context = LocalContext.current
    val haptics = rememberUiHaptics()
    val focus = remember { FocusRequester() }
    var pin by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }

    // Shared by the Open button and the keyboard Done action, and both call it only when exactly
    // nine digits are present; unlock does the comparison and any saving, so this only reacts to
    // its result.
    fun submit() {
        if (PrnPresentation.unlock(context, pin)) {
            // Feedback comes before onDismiss, since dismissing usually removes this dialog from
            // composition.
            haptics.confirm()
            onDismiss()
        } else {
            haptics.reject()
            // Cleared by the next edit in onValueChange, so the error shows only for the attempt
            // that failed.
            wrong = true
        }
    }

    // Tapping outside or pressing back calls onDismiss directly, closing the dialog without any
    // unlock attempt.
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.pencilOutline(),
        confirmButton = {
            TextButton(
                enabled = pin.length == 9,
                onClick = ::submit,
            ) {
                Text("Open")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Cancel")
            }
        },
        title = { Text("Private tab") },
        text = {
            OutlinedTextField(
                value = pin,
                onValueChange = {
                    // Keep only ASCII digits, at most nine of them.
                    pin = it.filter { c -> c in '0'..'9' }.take(9)
                    wrong = false
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focus),
                label = { Text("PIN") },
                singleLine = true,
                isError = wrong,
                supportingText = if (wrong) {
                    { Text("Incorrect PIN") }
                } else {
                    // With no failed attempt pending, the field shows no supporting text.
                    null
                },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.NumberPassword,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = {
                    if (pin.length == 9) submit()
                }),
                visualTransformation = PasswordVisualTransformation(),
            )
            // Runs once, in the dialog's own composition after the field has attached the
            // requester, so the field takes focus as soon as the dialog shows.
            LaunchedEffect(Unit) { focus.requestFocus() }
        },
        shape = MaterialTheme.shapes.medium,
        containerColor = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp,
    )
}
