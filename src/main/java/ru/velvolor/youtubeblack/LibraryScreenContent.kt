/*
 * Renders the library screen's action area purely from its parameters and keeps no state of its
 * own. Each button reports its target through deleteCopies, with true meaning server and false
 * meaning phone. The caller performs the deletion and supplies the deleting flag and message that
 * come back here. While deleting is true, both buttons are disabled, so repeated taps cannot start
 * another request.
 */
package ru.velvolor.youtubeblack

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Action area of the library screen: the selection summary, the delete buttons for
// phone and server copies, and the progress and error texts.
@Composable
internal fun LibraryScreenContent(
    phoneCopies: List<LibraryEntry>,
    serverCopies: List<LibraryEntry>,
    selectedEntries: List<LibraryEntry>,
    deleting: Boolean,
    message: String,
    deleteCopies: (fromServer: Boolean) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Exactly one selection shows that entry's title; any other count shows a tally, for
        // example three entries give "Выбрано: 3".
        Text(
            if (selectedEntries.size == 1) selectedEntries.first().title else "Выбрано: ${selectedEntries.size}",
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )

        // Удалить копии выбранного с телефона.
        if (phoneCopies.isNotEmpty()) {
            TextButton(
                onClick = { deleteCopies(false) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !deleting,
                colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
            ) {
                Symbol(Glyph.Phone)
                Spacer(Modifier.width(12.dp))
                // A single selection drops the count; otherwise the count is phoneCopies.size,
                // which can differ from the selection size, for example "С телефона · 2" when five
                // are selected.
                Text(if (selectedEntries.size == 1) "С телефона" else "С телефона · ${phoneCopies.size}")
            }
        }

        // Удалить копии выбранного с сервера.
        if (serverCopies.isNotEmpty()) {
            TextButton(
                onClick = { deleteCopies(true) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !deleting,
                colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
            ) {
                Symbol(Glyph.Cloud)
                Spacer(Modifier.width(12.dp))
                // Same labelling rule as the phone button, counting serverCopies instead.
                Text(if (selectedEntries.size == 1) "С сервера" else "С сервера · ${serverCopies.size}")
            }
        }
        if (deleting) { LinearProgressIndicator(Modifier.fillMaxWidth()) }
        // A blank or whitespace-only message renders nothing.
        if (message.isNotBlank()) Text(message, color = MaterialTheme.colorScheme.error)
    }
}
