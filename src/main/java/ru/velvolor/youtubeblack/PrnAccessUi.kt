/*
 * Renders the gate shown for the restricted section, driven only by the PrnAccessState passed in.
 * The screen keeps no state of its own, and the caller owns both the state and the work behind the
 * two callbacks.
 */
package ru.velvolor.youtubeblack

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun PrnAccessScreen(
    state: PrnAccessState,
    onRetry: () -> Unit,
    onAccount: () -> Unit,
) {
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp).padding(top = 12.dp)) {
        PencilPageTitle("porn")
        PencilDivider(Modifier.padding(top = 12.dp))
        // The weight(1f) makes this column take the height left under the title and divider, so
        // Arrangement.Center centres the content in that space.
        Column(
            Modifier.weight(1f).fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            ExpressiveIcon(Glyph.Peach)
            Text(
                "Раздел с доступом по Pro",
                modifier = Modifier.padding(top = 24.dp),
                style = MaterialTheme.typography.titleLarge,
            )
            // A blank error, including one of only spaces, falls back to the default Pro message,
            // so the screen never shows an empty line here.
            Text(
                state.error.ifBlank { "Для просмотра и загрузки нужен Pro нашего сервиса" },
                modifier = Modifier.padding(top = 10.dp, bottom = 24.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
            // While loading, the spinner takes the button's place, so onRetry cannot fire again
            // until loading is false.
            if (state.loading) {
                CircularProgressIndicator(
                    Modifier.size(28.dp),
                    strokeWidth = 2.dp,
                )
            } else {
                Button(
                    onClick = onRetry,
                    shape = MaterialTheme.shapes.medium,
                ) { Text("Проверить доступ") }
            }
            TextButton(onClick = onAccount) {
                Text(
                    when {
                        // The label depends only on whether an owner is set, not on allowed, so a
                        // signed-in user without Pro sees the account label.
                        state.owner == null -> "Войти в аккаунт"
                        else -> "Аккаунт и подписка"
                    }
                )
            }
        }
    }
}
