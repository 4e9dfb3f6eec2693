package ru.velvolor.youtubeblack

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns saved templates and shortcuts parsed from JSON. Any parsing failure yields two empty
 * lists instead of throwing.
 */
private fun decodeCommands(raw: String): Pair<List<SavedCommand>, List<String>> =
    runCatching {
        // Input longer than 512,000 characters is cut before parsing. The cut text usually stops
        // being valid JSON, so it falls back to the empty result.
        val json = JSONObject(raw.take(512_000))
        val templates = json.optJSONArray("templates") ?: JSONArray()
        val shortcuts = json.optJSONArray("shortcuts") ?: JSONArray()
        // Reads at most 100 entries. A missing or non-object entry becomes an empty object, which
        // the blank name or template filter then drops. A blank id gets a random UUID, and for
        // duplicate ids the first entry wins.
        val parsedTemplates = (0 until minOf(templates.length(), 100)).map { index ->
            val item = templates.optJSONObject(index) ?: JSONObject()
            SavedCommand(
                id = item.optString("id").take(80).ifBlank { UUID.randomUUID().toString() },
                name = item.optString("name").trim().take(80),
                template = item.optString("template").trim().take(2048)
            )
        }.filter { it.name.isNotBlank() && it.template.isNotBlank() }.distinctBy { it.id }
        // Keeps the trimmed "option" text of at most 100 entries, each cut to 160 characters.
        // Blank values are removed and duplicates keep their first position.
        val parsedShortcuts = (0 until minOf(shortcuts.length(), 100))
            .map { index -> shortcuts.optJSONObject(index)?.optString("option").orEmpty().trim().take(160) }
            .filter { it.isNotBlank() }
            .distinct()
        parsedTemplates to parsedShortcuts
    }.getOrDefault(emptyList<SavedCommand>() to emptyList())

@Composable
fun AboutProjectLinks() {
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    // The dialog flag survives configuration changes, but the status message does not and is
    // cleared on recreation.
    var showComponents by rememberSaveable { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    // Reads the installed version once per context instead of on every recomposition.
    val installed = remember(context) { AppUpdater.installed(context) }
    // The service can be null, and then copying is skipped.
    val clipboard = context.getSystemService(ClipboardManager::class.java)
    SettingsSection("Проект") {
        fun open(url: String) {
            // Success stores an empty string, which hides the status line. A thrown exception
            // shows the error text instead.
            message = runCatching {
                uriHandler.openUri(url)
                ""
            }.getOrDefault("Не удалось открыть ссылку")
        }
        SettingsItem(
            title = "Исходный код и справка",
            glyph = Glyph.Help,
            onClick = {
                open("https://git.app.example/root/yt-black")
            }
        )
        SettingsInsetDivider()
        SettingsItem(
            title = "Выпуски",
            glyph = Glyph.Download,
            onClick = {
                open("https://git.app.example/root/yt-black/-/releases")
            }
        )
        SettingsInsetDivider()
        SettingsItem(
            title = "Сообщить об ошибке",
            glyph = Glyph.Comment,
            onClick = {
                open("https://git.app.example/root/yt-black/-/issues")
            }
        )
        SettingsInsetDivider()
        SettingsItem(
            title = "Telegram-бот",
            glyph = Glyph.Link,
            onClick = {
                open("https://t.me/ExampleProjectBot")
            }
        )
        SettingsInsetDivider()
        SettingsItem(
            title = "Компоненты",
            glyph = Glyph.Info,
            onClick = {
                showComponents = true
            }
        )
        SettingsInsetDivider()
        SettingsItem(
            title = "Версия",
            subtitle = "Нажмите, чтобы скопировать сведения",
            value = installed.name,
            glyph = Glyph.Info,
            onClick = {
                clipboard?.setPrimaryClip(
                    ClipData.newPlainText("version", "${installed.name} (${installed.code})")
                )
                message = "Версия скопирована"
            }
        )
    }
    if (message.isNotBlank()) Text(message, style = MaterialTheme.typography.bodySmall)
    if (showComponents) {
        AlertDialog(
            onDismissRequest = { showComponents = false },
            confirmButton = {
                TextButton(onClick = { showComponents = false }) { Text("Закрыть") }
            },
            title = { Text("Компоненты") },
            text = {
                Column(
                    Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    AppComponents.forEach { component ->
                        Column {
                            Text(component.name, fontWeight = FontWeight.SemiBold)
                            Text(
                                if (component.isApp) "Приложение" else "Внешний проект",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                }
            }
        )
    }
}
