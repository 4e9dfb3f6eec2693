/*
 * Builds Compose settings pages for appearance (palette, theme, contrast, language), interaction,
 * a few static pages, an about section and the download command editor. Command templates and
 * shortcut options are stored together as one JSON string under the key "commands" in the
 * "download-command-templates" preferences, with the active command id under "active".
 * encodeCommands and decodeCommands convert between that string and lists. SealCommandSettings and
 * the section built by commandSettingsContent both read and write that same store, each holding
 * its own MutableState copies. Choosing a command writes customCommand and commandTemplate into
 * SealDownloadSettings, and pages re-read those settings whenever SealDownloadSettings.changes
 * emits a new stamp.
 */
package ru.velvolor.youtubeblack

import android.app.LocaleManager
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import ru.velvolor.youtubeblack.ui.theme.PaletteStyle
import ru.velvolor.youtubeblack.ui.theme.ThemeMode
import ru.velvolor.youtubeblack.ui.theme.rememberPalettePreference
import ru.velvolor.youtubeblack.ui.theme.rememberThemeMode
import android.content.Intent
import android.net.Uri
import android.os.LocaleList
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ru.velvolor.youtubeblack.ui.theme.PalettePreference
import ru.velvolor.youtubeblack.ui.theme.setPalettePreference
import ru.velvolor.youtubeblack.ui.theme.setThemeMode
import android.content.Context
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.core.content.edit
import java.util.UUID
import android.content.SharedPreferences
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Checkbox
import androidx.compose.ui.res.stringResource
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AssistChip
import kotlin.collections.distinct
import kotlin.collections.distinctBy
import org.json.JSONArray
import org.json.JSONObject
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import android.os.Build
import androidx.compose.runtime.State
import androidx.compose.ui.platform.UriHandler

/**
 * Appearance page with colour, theme and language sections. Each opens its own menu,
 * tracked by a separate saved flag.
 */
@Composable
fun SealAppearanceSettings(
    scrollState: ScrollState,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val themeMode = rememberThemeMode()
    val palettePreference = rememberPalettePreference()
    // The LocaleManager platform service holds the per-app locale list; it is read here and passed
    // down so the language menu can change it.
    val localeManager = context.getSystemService(LocaleManager::class.java)!!
    // An empty per-app locale list gives an empty tag string, which LanguageSetting shows as
    // following the system; the tag "ru" shows Russian.
    val languageTag = localeManager.applicationLocales.toLanguageTags()
    // rememberSaveable keeps an open menu open after configuration changes such as rotation.
    val themeSheetOpen = rememberSaveable { mutableStateOf(false) }
    val paletteSheetOpen = rememberSaveable { mutableStateOf(false) }
    val languageSheetOpen = rememberSaveable { mutableStateOf(false) }

    // The page wrapper gets the destination title, the shared scroll state and the back callback;
    // its trailing lambda fills the page with sections.
    SealSettingsPage(
        title = SettingsDestination.Appearance.title,
        scrollState = scrollState,
        onBack = onBack,
    ) {
        // The colour section needs only the palette preference and the flag for its own style
        // menu.
        SettingsSection(title = "Цвета") {
            PaletteSettings(palettePreference, paletteSheetOpen)
        }

        SettingsSection(title = "Тема и язык") {
            // Theme, contrast and both language rows share one section, so the theme and language
            // menu flags and the locale manager are passed together.
            AppearanceItems(themeMode, themeSheetOpen, palettePreference, languageTag, languageSheetOpen, localeManager)
        }
    }
}

/**
 * These six helpers only read or write a flag's value; a write triggers recomposition wherever
 * that flag is read, which opens or closes the matching DropdownMenu.
 */
private fun isThemeSheetOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setThemeSheetOpen(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun isPaletteSheetOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setPaletteSheetOpen(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun isLanguageSheetOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setLanguageSheetOpen(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

/**
 * A 2048-character cap, the same value as MAX_TEMPLATE_LENGTH further down.
 */
private const val COMMAND_LIMIT = 2048

/**
 * Hue names paired with hue angles in degrees on the 0 to 360 colour wheel. The list wraps past
 * 360, so 350 is followed by 35. Each angle is stored as the palette hue and is also used as the
 * HSL hue of the chip's colour dot.
 */
private val appearanceHues: List<Pair<String, Int>> = listOf(
    "Зелёный" to 140,         // зелёный
    "Бирюзовый" to 175,       // бирюзовый
    "Голубой" to 210,         // голубой
    "Синий" to 245,          // синий
    "Фиолетовый" to 280,       // фиолетовый
    "Лиловый" to 315,        // лиловый
    "Красный" to 350,         // красный
    "Оранжевый" to 35,        // оранжевый
    "Жёлтый" to 70,         // жёлтый
    "Лаймовый" to 105,         // лаймовый
)

/**
 * yt-dlp flags offered as quick options when the store holds no saved JSON at all.
 */
private val defaultShortcuts: List<String> = listOf(
    "--no-mtime",
    "--embed-metadata",
    "--embed-thumbnail",
    "--remux-video mkv",
)

/**
 * The same text as the fallback template SealCommandSettings uses when the current template is
 * blank.
 */
private const val COMMAND_EXAMPLE = "-S \"res:720,ext\" --embed-metadata"

/**
 * A limit of 100, the same value as MAX_COMMANDS and the cap on decoded templates.
 */
private const val TEMPLATE_LIMIT = 100

// Appearance settings: the palette section with its hue chips, the theme,
// contrast and language items, and the callbacks of their menus.

@Composable
internal fun ColumnScope.AppearanceItems(
    themeMode: ThemeMode,
    themeExpanded: MutableState<Boolean>,
    palette: PalettePreference,
    languageTag: String,
    languageExpanded: MutableState<Boolean>,
    localeManager: LocaleManager
) {
    val ctx = LocalContext.current
    // The row shows the current mode's label; tapping it only raises the menu flag, and the
    // DropdownMenu below reads that flag.
    SettingsItem(
        "Тема", Glyph.Appearance, onClick = { setThemeSheetOpen(themeExpanded, true) },
        value = themeMode.label
    )
    // The DropdownMenu stays expanded while the flag is true; a tap outside calls
    // onDismissRequest, which clears the flag.
    DropdownMenu(
        expanded = themeExpanded.value,
        onDismissRequest = { setThemeSheetOpen(themeExpanded, false) }
    ) {
        // One item for each ThemeMode entry. Picking one persists it through setThemeMode and then
        // closes the menu.
        ThemeMode.entries.forEach { m ->
            DropdownMenuItem(
                text = { Text(m.label) },
                onClick = {
                    setThemeMode(ctx, m)
                    setThemeSheetOpen(themeExpanded, false)
                }
            )
        }
    }
    SettingsInsetDivider()
    // copy changes only highContrast, so the palette style, hue and dynamic setting are written
    // back unchanged.
    SettingsSwitchItem(
        "Высокая контрастность", Glyph.Appearance,
        checked = palette.highContrast,
        onCheckedChange = { setPalettePreference(ctx, palette.copy(highContrast = it)) }
    )
    SettingsInsetDivider()
    LanguageSetting(languageTag, languageExpanded, localeManager)
    SettingsInsetDivider()
    // Opens the system per-app language screen for this package. resolveActivity returns null when
    // no activity handles the intent, and startActivity would then throw, so the tap does nothing
    // in that case.
    SettingsItem(
        "Язык в настройках Android", Glyph.Phone,
        onClick = {
            val intent = Intent(
                Settings.ACTION_APP_LOCALE_SETTINGS,
                Uri.parse("package:${ctx.packageName}")
            )
            if (intent.resolveActivity(ctx.packageManager) != null) {
                ctx.startActivity(intent)
            }
        }
    )
}

@Composable
private fun LanguageSetting(
    tag: String,
    expanded: MutableState<Boolean>,
    localeManager: LocaleManager
) {
    // Only the exact tag "ru" is labelled Russian; any other tag, including an empty one or a list
    // such as "ru,en", is labelled as following the system.
    SettingsItem(
        "Язык", Glyph.Settings,
        onClick = { setLanguageSheetOpen(expanded, true) },
        value = if (tag == "ru") "Русский" else "Как в системе"
    )
    DropdownMenu(
        expanded = expanded.value,
        onDismissRequest = { setLanguageSheetOpen(expanded, false) }
    ) {
        // LanguageOptions holds "" and "ru". LocaleList.forLanguageTags("") gives an empty list,
        // which setApplicationLocales takes as going back to the system locale. The flag is
        // saveable, so it is cleared here as part of the pick.
        LanguageOptions.forEach { opt ->
            DropdownMenuItem(
                text = { Text(if (opt == "ru") "Русский" else "Как в системе") },
                onClick = {
                    setLanguageSheetOpen(expanded, false)
                    localeManager.setApplicationLocales(LocaleList.forLanguageTags(opt))
                }
            )
        }
    }
}

@Composable
internal fun PaletteSettings(palette: PalettePreference, expanded: MutableState<Boolean>) {
    val ctx = LocalContext.current
    // The row shows the current style's label; tapping it opens the style menu through its flag.
    SettingsItem(
        "Палитра", Glyph.Appearance,
        onClick = { setPaletteSheetOpen(expanded, true) },
        value = palette.style.label
    )
    DropdownMenu(expanded = expanded.value, onDismissRequest = { setPaletteSheetOpen(expanded, false) }) {
        // Picking a style also sets dynamic to false, so the chosen style takes effect in place of
        // the system colours.
        PaletteStyle.entries.forEach { s ->
            DropdownMenuItem(
                text = { Text(s.label) },
                onClick = {
                    setPalettePreference(ctx, palette.copy(style = s, dynamic = false))
                    setPaletteSheetOpen(expanded, false)
                }
            )
        }
    }
    // Hue chips appear for every style except Monochrome.
    if (palette.style != PaletteStyle.Monochrome) {
        FlowRow(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            appearanceHues.forEach { (name, hue) ->
                val selected = !palette.dynamic && palette.hue == hue
                // Tapping a chip stores its hue and turns system colours off in the same write.
                FilterChip(
                    selected = selected,
                    onClick = { setPalettePreference(ctx, palette.copy(hue = hue, dynamic = false)) },
                    label = { Text(name) },
                    leadingIcon = {
                        // Маленький цветной кружок-индикатор оттенка
                        Surface(
                            modifier = Modifier.size(14.dp),
                            shape = androidx.compose.foundation.shape.CircleShape,
                            color = Color.hsl(hue.toFloat(), 0.6f, 0.5f)
                        ) {}
                    }
                )
            }
        }
    }
    SettingsInsetDivider()
    // Turning system colours on keeps style and hue in the preference, so turning them off again
    // brings back the earlier choice.
    SettingsSwitchItem(
        "Системные цвета", Glyph.Appearance,
        checked = palette.dynamic,
        onCheckedChange = { setPalettePreference(ctx, palette.copy(dynamic = it)) },
        subtitle = "Использовать цвета оформления Android"
    )
}

/**
 * The empty tag stands for following the system language, and "ru" forces Russian.
 */
internal val LanguageOptions = listOf("", "ru")

@Composable
internal fun SealInteractionSettings(scrollState: ScrollState, onBack: () -> Unit) {
    val context = LocalContext.current
    val uiHaptics = rememberUiHaptics()
    // Each write through SealDownloadSettings changes this stamp. Keying remember on it re-reads
    // the settings, so the page shows values written on other screens.
    val stamp by SealDownloadSettings.changes.collectAsState()
    val settings = remember(stamp) { SealDownloadSettings.read(context) }
    // Haptic feedback is stored apart from the download settings, in its own "ui-feedback"
    // preferences under the key "haptics", which defaults to true.
    val uiPrefs = remember(context) { context.getSharedPreferences("ui-feedback", Context.MODE_PRIVATE) }
    // Read once when the page enters composition; after that, only the switch below updates both
    // the state and the stored value.
    val hapticsEnabled = remember { mutableStateOf(uiPrefs.getBoolean("haptics", true)) }
    // rememberSaveable keeps the choice sheet open across configuration changes.
    var showTypeSheet by rememberSaveable { mutableStateOf(false) }
    SealSettingsPage(SettingsDestination.Interaction.title, scrollState, onBack) {
        SettingsSection("Перед скачиванием") {
            // The value text mirrors rememberDownloadType, which is changed only through the sheet
            // below.
            SettingsItem(
                title = "Тип загрузки",
                glyph = Glyph.Download,
                value = if (settings.rememberDownloadType) "Предыдущий выбор" else "Без сохранения выбора",
                onClick = remember { { showTypeSheet = true } },
            )
        }
        SettingsSection("Управление") {
            SettingsSwitchItem(
                title = "Тактильный отклик",
                glyph = Glyph.Haptics,
                checked = hapticsEnabled.value,
                onCheckedChange = remember(uiPrefs, uiHaptics) {
                    { enabled ->
                        uiPrefs.edit().putBoolean("haptics", enabled).apply()
                        hapticsEnabled.value = enabled
                        if (enabled) uiHaptics.selection()
                    }
                },
            )
        }
    }
    // The sheet offers true and false. onSelect reads the settings again instead of using the
    // captured snapshot, so fields written elsewhere since the last composition are not
    // overwritten by the copy.
    if (showTypeSheet) {
        SettingsChoiceSheet(
            title = "Тип загрузки",
            options = listOf(true, false),
            selected = settings.rememberDownloadType,
            label = remember { { rememberChoice -> if (rememberChoice) "Предыдущий выбор" else "Без сохранения выбора" } },
            onSelect = remember(context, showTypeSheet) {
                { rememberChoice ->
                    val current = SealDownloadSettings.read(context)
                    // Only rememberDownloadType changes in this write. The label above refreshes
                    // when SealDownloadSettings.changes emits and the settings are read again.
                    SealDownloadSettings.write(context, current.copy(rememberDownloadType = rememberChoice))
                    showTypeSheet = false
                }
            },
            onDismiss = remember(showTypeSheet) { { showTypeSheet = false } },
        )
    }
}

@Composable
internal fun SealPermissionsSettings(scrollState: ScrollState, onBack: () -> Unit) {
    // A static page with a single explanatory line and no settings.
    SealSettingsPage("Разрешения", scrollState, onBack) {
        SettingsSection("Разрешения") {
            Text(
                text = "Экран разрешений появится в следующих обновлениях",
                modifier = Modifier.padding(vertical = 18.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
internal fun SealAccessibilitySettings(scrollState: ScrollState, onBack: () -> Unit) {
    // A static page like the permissions one, with one line of text.
    SealSettingsPage("Спецвозможности", scrollState, onBack) {
        SettingsSection("Спецвозможности") {
            Text(
                text = "Дополнительные настройки спецвозможностей появятся позже",
                modifier = Modifier.padding(vertical = 18.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
internal fun SealLogsSettings(scrollState: ScrollState, onBack: () -> Unit) {
    // A static page like the permissions one, with one line of text.
    SealSettingsPage("Журнал", scrollState, onBack) {
        SettingsSection("Журнал") {
            Text(
                text = "Последние события отображаются внутри соответствующих разделов",
                modifier = Modifier.padding(vertical = 18.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
internal fun SealAboutSettings(scrollState: ScrollState, onBack: () -> Unit) {
    // The only row shows the installed version name.
    SealSettingsPage(SettingsDestination.About.title, scrollState, onBack) {
        SettingsSection("Приложение") {
            // Read from the installed package, so it always matches the installed build.
            SettingsItem("Версия", Glyph.Youtube, AppUpdater.installed(LocalContext.current).name)
        }
    }
}

// Picking a template makes it the custom download command.
private fun SealDownloadSettings.useCommand(context: Context, template: String) {
    // Read, copy, write keeps every other download setting and turns the custom command on with
    // the given template.
    write(context, read(context).copy(customCommand = true, commandTemplate = template))
}

@Composable
fun SealCommandSettings(scrollState: ScrollState, onBack: () -> Unit) {
    val context = LocalContext.current
    // May be null. Without a clipboard manager, the embedded command section is not shown and the
    // copy buttons do nothing.
    val clipboard = context.getSystemService(ClipboardManager::class.java)
    val store = remember(context) { context.getSharedPreferences("download-command-templates", Context.MODE_PRIVATE) }
    val changes by SealDownloadSettings.changes.collectAsState()
    // Re-read whenever the changes stamp moves, so current.commandTemplate follows writes from the
    // embedded section and from useCommand.
    val current = remember(changes) { SealDownloadSettings.read(context) }
    // Without saved commands, a single default command is built from the current template.
    var commands by remember(store) {
        // decodeCommands never returns null, so the default command is used only when the
        // "commands" key is absent. If stored JSON has zero valid templates, the list starts empty
        // instead.
        val saved = store.getString("commands", null)?.let(::decodeCommands)?.first
        val template = SealDownloadSettings.read(context).commandTemplate
        mutableStateOf(saved
            ?: listOf(SavedCommand("default", "По умолчанию", template.ifBlank { "-S \"res:720,ext\" --embed-metadata" })))
    }
    // In the same way, stored JSON with no shortcuts gives an empty list, and defaultShortcuts is
    // used only when nothing is stored.
    var shortcuts by remember(store) {
        mutableStateOf(store.getString("commands", null)?.let(::decodeCommands)?.second ?: defaultShortcuts)
    }
    // The stored active id, which can be null or refer to a command that no longer exists.
    var activeId by remember(store) { mutableStateOf(store.getString("active", null)) }
    // The list as stored now, which the section above may have changed; this page's list otherwise.
    fun storedCommands() = store.getString("commands", null)?.let(::decodeCommands)?.first ?: commands
    var editingCommand by remember { mutableStateOf<SavedCommand?>(null) }
    var showShortcutSettings by rememberSaveable { mutableStateOf(false) }
    var newCommandName by rememberSaveable { mutableStateOf("") }
    var selectedShortcuts by remember { mutableStateOf(setOf<String>()) }
    var showSaveConfirm by rememberSaveable { mutableStateOf(false) }
    var shortcutDraft by remember { mutableStateOf("") }
    // The active id wins first, then a command whose template equals the current download
    // template, then the first command. For example, with no active id and the current template
    // equal to the second command's template, the second command is marked.
    val selectedCommand = commands.firstOrNull { it.id == activeId } ?: commands.firstOrNull { it.template == current.commandTemplate } ?: commands.firstOrNull()
    // The shortcut options a template already contains, and a selection put back in list order.
    fun String?.shortcutIds(): Set<String> = shortcuts.filter { orEmpty().contains(it) }.toSet()
    // Returns the chosen options in shortcut-list order rather than the order they were tapped.
    fun Set<String>.orderedShortcuts(): List<String> = shortcuts.filter { it in this }

    // One chip per shortcut option; applying writes the selection into the draft. The last two
    // callbacks report a chip turned on or off.
    @Composable
    fun ShortcutEditor(
        selected: Set<String>,
        onSelectedChange: (Set<String>) -> Unit,
        onApply: () -> Unit,
        onChecked: () -> Unit,
        onUnchecked: () -> Unit,
    ) {
        // Each chip toggles its option by set difference or union. checked is computed from the
        // selection passed in, so the callback receives the new set and the caller stores it.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            shortcuts.forEach { option ->
                val checked = option in selected
                FilterChip(
                    selected = checked,
                    onClick = {
                        onSelectedChange(if (checked) selected - option else selected + option)
                        if (checked) onUnchecked() else onChecked()
                    },
                    label = { Text(option) },
                )
            }
        }
        // Applying is disabled until at least one option is picked.
        TextButton(onClick = onApply, enabled = selected.isNotEmpty()) { Text("Вставить опции") }
    }

    SealSettingsPage(SettingsDestination.Commands.title, scrollState, onBack) {
        // commandSettingsContent returns a composable lambda, and it is invoked here on this
        // page's ColumnScope. Because it is called only when the clipboard exists, its remembered
        // state exists only then.
        clipboard?.let { commandSettingsContent(context, current, store, it)(this) }
        SettingsSection {
            // Preselects the chips from the marked command's template and opens the dialog that
            // edits the shortcut list itself.
            SettingsItem(
                glyph = Glyph.Sort,
                title = "Быстрые опции",
                value = selectedCommand?.name ?: "Команды для загрузки",
                onClick = {
                    selectedShortcuts = selectedCommand?.template.shortcutIds()
                    showShortcutSettings = true
                }
            )
        }
        SettingsSection {
            // The first row can be neither edited nor deleted, and the second can be edited but
            // not deleted. Every row except the first shows edit and drag icons.
            commands.forEachIndexed { index, command ->
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    // Marking a row persists it as active and makes its template the custom
                    // download command, which also turns the custom command on.
                    RadioButton(
                        selected = selectedCommand?.id == command.id,
                        onClick = {
                            activeId = command.id
                            store.edit { putString("active", command.id) }
                            SealDownloadSettings.useCommand(context, command.template)
                        }
                    )
                    Text(command.name, style = MaterialTheme.typography.bodyLarge, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f).padding(vertical = 18.dp))
                    // The clip label is the command name and the clip text is its template.
                    IconButton(onClick = { clipboard?.setPrimaryClip(ClipData.newPlainText(command.name, command.template)) }) { Icon(Icons.Default.ContentCopy, "Копировать команду") }
                    if (index > 0) IconButton(onClick = { editingCommand = command }) { Icon(Icons.Default.Edit, "Редактировать команду") }
                    // Removal starts from the stored list, so entries added by the embedded
                    // section are not dropped. If the removed command was active, the first
                    // remaining one becomes active and its template is applied.
                    if (index > 1) IconButton(onClick = {
                        commands = storedCommands().filterNot { it.id == command.id }
                        if (activeId == command.id) {
                            // This reads commands as just reassigned, so it refers to the list
                            // without the deleted entry.
                            activeId = commands.firstOrNull()?.id
                            commands.firstOrNull()?.let { SealDownloadSettings.useCommand(context, it.template) }
                        }
                        store.edit {
                            putString("commands", encodeCommands(commands, shortcuts).toString())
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
            // Applying replaces the draft instead of appending. List.toString yields "[a, b]";
            // dropping the brackets and turning ", " into spaces gives "a b". For example,
            // {"--no-mtime", "--embed-metadata"} becomes "--no-mtime --embed-metadata".
            ShortcutEditor(selectedShortcuts, { selectedShortcuts = it }, { shortcutDraft = selectedShortcuts.orderedShortcuts().toString().drop(1).dropLast(1).replace(", ", " ") }, {}, {})
            // Adding goes through a confirmation dialog; the command is built only when that
            // dialog is confirmed.
            TextButton(onClick = { showSaveConfirm = true }) { Text("Добавить команду") }
        }
    }

    // Each field is keyed on the command id, so opening the dialog for another command starts from
    // that command's values.
    editingCommand?.let { command ->
        var name by rememberSaveable(command.id) { mutableStateOf(command.name) }
        var draft by rememberSaveable(command.id) { mutableStateOf(command.template) }
        // The option chips start unchecked, whatever the template already contains.
        var editShortcuts by rememberSaveable(command.id) { mutableStateOf(setOf<String>()) }
        // On save, a blank name keeps the old name, and the template is stored as typed without
        // validation. If the edited command is active, the new template is applied as the download
        // command at once.
        AlertDialog(
            onDismissRequest = { editingCommand = null },
            title = { Text("Редактировать команду") },
            text = {
                androidx.compose.foundation.layout.Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Название") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(value = draft, onValueChange = { draft = it }, label = { Text("Команда") }, minLines = 4, keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None), modifier = Modifier.fillMaxWidth().heightIn(max = 260.dp))
                    // Same joining as the add form: the draft is replaced by the picked options
                    // separated by spaces.
                    ShortcutEditor(editShortcuts, { editShortcuts = it }, { draft = editShortcuts.orderedShortcuts().toString().drop(1).dropLast(1).replace(", ", " ") }, {}, {})
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    commands = storedCommands().map { if (it.id == command.id) it.copy(name = name.ifBlank { command.name }, template = draft) else it }
                    store.edit { putString("commands", encodeCommands(commands, shortcuts).toString()) }
                    if (activeId == command.id) SealDownloadSettings.useCommand(context, draft)
                    editingCommand = null
                }) { Text("Сохранить") }
            },
            dismissButton = { TextButton(onClick = { editingCommand = null }) { Text("Отмена") } },
        )
    }

    // The template falls back from the draft to the marked command's template and then to the
    // current download template, and a blank name falls back to that template. The new command
    // gets a random UUID, becomes active, is applied, and the form is cleared.
    if (showSaveConfirm) {
        AlertDialog(
            onDismissRequest = { showSaveConfirm = false },
            title = { Text("Добавить команду?") },
            confirmButton = {
                TextButton(onClick = {
                    val template = shortcutDraft.ifBlank { selectedCommand?.template ?: current.commandTemplate }
                    val command = SavedCommand(UUID.randomUUID().toString(), newCommandName.ifBlank { template }, template)
                    commands = storedCommands() + command
                    activeId = command.id
                    store.edit {
                        // Stores the grown list and the new active id in one edit.
                        putString("commands", encodeCommands(commands, shortcuts).toString())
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

    // The text state is created inside the if, so it is dropped when the dialog closes and each
    // opening starts from the current list.
    if (showShortcutSettings) {
        // One shortcut option per line.
        var shortcutsText by rememberSaveable { mutableStateOf(shortcuts.joinToString("\n")) }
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
                        // Written together with this page's command list and active id.
                        putString("commands", encodeCommands(commands, shortcuts).toString())
                        putString("active", activeId)
                    }
                    showShortcutSettings = false
                }) { Text("Сохранить") }
            },
            dismissButton = { TextButton(onClick = { showShortcutSettings = false }) { Text("Отмена") } },
        )
    }
}

// Content of the yt-dlp command settings page: the command switch, template list,
// template exchange and the last status message.
@Composable
private fun commandSettingsContent(
    context: Context,
    preferences: SealPreferences,
    prefs: SharedPreferences,
    clipboard: ClipboardManager,
): @Composable ColumnScope.() -> Unit {
    // Read on every composition of the caller. Keying the states on the raw string rebuilds them
    // whenever the other section stores new JSON. A missing key decodes from "", which fails to
    // parse and gives two empty lists.
    val stored = prefs.getString("commands", null)
    val commands = remember(stored) { mutableStateOf(decodeCommands(stored.orEmpty()).first) }
    val shortcuts = remember(stored) { mutableStateOf(decodeCommands(stored.orEmpty()).second) }
    // The flag for the dialog that edits shortcut labels.
    val typeSheetOpen = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val editing = remember { mutableStateOf<SavedCommand?>(null) }
    // This flag is passed on as the list's selection mode, and conflicts below holds the ids
    // checked in that mode.
    val nameOpen = remember { mutableStateOf(false) }
    val conflicts = remember { mutableStateOf(emptySet<String>()) }
    // Raised by the second list button and read as the delete confirmation dialog.
    val dialogOpen = remember { mutableStateOf(false) }
    val selectedId = remember { mutableStateOf(prefs.getString("active", null)) }

    return {
        // Matched by stored id only, so this is null when the active id is missing or stale.
        val selected = commands.value.firstOrNull { it.id == selectedId.value }
        SettingsSection("Команды yt-dlp") {
            // Disabled when nothing is selected and the custom command is off. While the command
            // is on, it can still be switched off even without a selection.
            SettingsSwitchItem(
                "Использовать свою команду",
                Glyph.Settings,
                preferences.customCommand,
                remember(preferences, context, prefs, commands, shortcuts, selectedId, selected) { {
                    select(
                        preferences,
                        context,
                        message,
                        selectedId,
                        prefs,
                        commands,
                        shortcuts,
                        selected,
                        it
                    )
                } },
                enabled = selected != null || preferences.customCommand
            )
            SettingsInsetDivider()
            // Disabled at 100 templates. The editor opens with a fresh id and empty fields; since
            // that id is not in the list, saving appends it.
            SettingsItem(
                "Новый шаблон",
                Glyph.Edit,
                enabled = commands.value.size < 100,
                onClick = remember { {
                    editing.value = SavedCommand(UUID.randomUUID().toString(), "", "")
                } }
            )
            SettingsInsetDivider()
            // Opens the dialog that edits the shortcut list as text.
            SettingsItem("Ярлыки аргументов", Glyph.Sort) { typeSheetOpen.value = true }
        }
        // Static help text naming the yt-dlp arguments the template may use.
        Text(
            "Доступные аргументы yt-dlp\n-f, -S, --remux-video, --audio-format, --audio-quality, --no-mtime, --embed-metadata, --no-embed-metadata, --embed-thumbnail, --no-embed-thumbnail, --sponsorblock-remove.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        if (commands.value.isNotEmpty()) {
            SettingsSection("Шаблоны") {
                // Arguments are passed by position: nameOpen as selection mode, conflicts as
                // checked ids, editing as the command to edit and dialogOpen as the delete
                // request.
                commandListContent(
                    commands,
                    selected,
                    nameOpen,
                    conflicts,
                    editing,
                    dialogOpen
                )
            }
        }
        SettingsSection("Обмен шаблонами") {
            // The selection mode and checked ids decide whether copying exports only the checked
            // commands.
            shareAndImportContent(
                nameOpen,
                conflicts,
                shortcuts,
                selectedId,
                message,
                commands,
                prefs,
                clipboard
            )
        }
        // The status line shows only when non-blank; copying, importing and failed validation set
        // it.
        message.value.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        // The name, template and error states are keyed on the command id, so a new template or
        // another command starts fresh.
        editing.value?.let { command ->
            val name = remember(command.id) { command.nameState() }
            val template = remember(command.id) { command.templateState() }
            val error = remember(command.id) { errorState() }
            AlertDialog(
                onDismissRequest = { clearEditing(editing) },
                confirmButton = { SealCommandSaveButton(error, template, command, name, commands, preferences, selectedId, context, prefs, shortcuts, message, editing) },
                dismissButton = { SealCommandCancelButton(editing) },
                title = ComposableSingletonsSealExtraSettingsScreens.commandTemplateLabel,
                text = { commandEditorColumn(name, template, error, shortcuts) },
            )
        }
        // Confirming removes every checked command; the selection state is passed so the delete
        // button can reset it.
        if (dialogOpen.value) AlertDialog(
            onDismissRequest = { dialogOpen.value = false },
            confirmButton = { SealCommandDeleteButton(commands, selected, preferences, selectedId, context, prefs, shortcuts, nameOpen, dialogOpen, conflicts, message) },
            dismissButton = { SealCommandCloseEditorButton(dialogOpen) },
            title = ComposableSingletonsSealExtraSettingsScreens.deleteSelectedQuestion,
        )
        if (typeSheetOpen.value) {
            // Remembered only while the dialog is open, so each opening loads the current
            // shortcuts joined by newlines.
            val input = remember { createShortcutsTextState(shortcuts) }
            AlertDialog(
                onDismissRequest = { typeSheetOpen.value = false },
                confirmButton = { SealCommandSaveShortcutsButton(shortcuts, input, prefs, commands, selectedId, typeSheetOpen) },
                dismissButton = { SealCommandImportCancelButton(typeSheetOpen) },
                title = ComposableSingletonsSealExtraSettingsScreens.argumentTagsLabel,
                text = { SealCommandShortcutsField(input) },
            )
        }
    }
}

/**
 * Writes the list JSON and the active id in one apply. apply commits asynchronously, so a read
 * right after sees the new values in memory but not yet on disk.
 */
private fun save(
    prefs: SharedPreferences,
    commands: MutableState<List<SavedCommand>>,
    shortcuts: MutableState<List<String>>,
    activeId: MutableState<String?>,
) {
    prefs.edit()
        .putString("commands", encodeCommands(commands.value, shortcuts.value).toString())
        .putString("active", activeId.value)
        .apply()
}

// Makes the command active and stores it in the download settings; an invalid template
// is reported instead when the custom command gets enabled.
private fun select(
    preferences: SealPreferences,
    context: Context,
    message: MutableState<String>,
    activeId: MutableState<String?>,
    prefs: SharedPreferences,
    commands: MutableState<List<SavedCommand>>,
    shortcuts: MutableState<List<String>>,
    command: SavedCommand?,
    enabled: Boolean = preferences.customCommand,
) {
    // Validation runs only when enabling with a command. An invalid template sets the message and
    // returns before anything changes, so the active id and download settings stay as they were.
    if (command != null && enabled) {
        val error = validateTemplate(command.template)
        if (error != null) {
            message.value = error
            return
        }
    }
    activeId.value = command?.id
    // customCommand ends up true only when enabled and a command exists; a null command also
    // clears the template to "". For example, enabled with no command writes false and "". Callers
    // that omit enabled keep the current on or off setting.
    val current = SealDownloadSettings.read(context)
    SealDownloadSettings.write(
        context,
        current.copy(
            customCommand = enabled && command != null,
            commandTemplate = command?.template ?: ""
        )
    )
    // The store is written last, after the active id and download settings are updated.
    save(prefs, commands, shortcuts, activeId)
}

// The command list with its selection controls, and the share and import rows of the
// seal command settings.

@Composable
internal fun ColumnScope.commandListContent(
    commands: MutableState<List<SavedCommand>>,
    selectedCommand: SavedCommand?,
    selectionMode: MutableState<Boolean>,
    selectedIds: MutableState<Set<String>>,
    selectedCommandState: MutableState<SavedCommand?>,
    selectAllRequested: MutableState<Boolean>,
) {
    // In selection mode each row is a checkbox with the name. Otherwise each row is a settings
    // item that opens the editor, with a fixed label on the active command.
    val saved = commands.value
    saved.forEachIndexed { idx, command ->
        if (idx > 0) SettingsInsetDivider()
        if (selectionMode.value) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(
                    checked = selectedIds.value.contains(command.id),
                    onCheckedChange = { checked ->
                        onCommandCheckedChange(command, selectedIds, checked)
                    },
                )
                Text(command.name, style = MaterialTheme.typography.bodyMedium)
            }
        } else {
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
    // The first button toggles selection mode. The second appears only in that mode, is enabled
    // with at least one check, and raises the delete request flag.
    Row(
        modifier = Modifier.padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        TextButton(onClick = { onSelectionToggle(selectionMode, selectedIds) }) {
            selectionButtonLabel(selectionMode)
        }
        if (selectionMode.value) {
            TextButton(
                onClick = { onSelectAllClick(selectAllRequested) },
                enabled = selectedIds.value.isNotEmpty(),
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
    // Set arithmetic means checking an id twice or unchecking an absent one changes nothing.
    val currentIds = selectedIds.value
    selectedIds.value = if (checked) currentIds + command.id else currentIds - command.id
}

private fun onCommandSelected(
    command: SavedCommand,
    selectedCommand: MutableState<SavedCommand?>,
) {
    // Putting the command into the editor state opens the edit dialog for it.
    setSelectedCommand(selectedCommand, command)
}

private fun onSelectionToggle(
    selectionMode: MutableState<Boolean>,
    selectedIds: MutableState<Set<String>>,
) {
    // Checks are cleared both when entering and when leaving selection mode, so stale ids never
    // carry over.
    val nextMode = !selectionMode.value
    selectionMode.value = nextMode
    selectedIds.value = emptySet()
}

/**
 * This only raises the flag that opens the question to delete the checked commands.
 */
private fun onSelectAllClick(selectAllRequested: MutableState<Boolean>) {
    selectAllRequested.value = true
}

@Composable
private fun RowScope.selectionButtonLabel(selectionMode: MutableState<Boolean>) {
    // The label depends on selection mode.
    Text(
        text = if (selectionMode.value) {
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
    shortcuts: MutableState<List<String>>,
    activeId: MutableState<String?>,
    status: MutableState<String>,
    commands: MutableState<List<SavedCommand>>,
    preferences: android.content.SharedPreferences,
    manager: ClipboardManager,
) {
    // Copying needs at least one command; importing is always available.
    val enabled = commands.value.isNotEmpty()
    SettingsItem(
        title = "\u0421\u043a\u043e\u043f\u0438\u0440\u043e\u0432\u0430\u0442\u044c \u0448\u0430\u0431\u043b\u043e\u043d\u044b",
        glyph = Glyph.Share,
        enabled = enabled,
        onClick = {
            copyTemplatesToClipboard(
                manager = manager,
                selectionMode = selectionMode,
                selectedCommandIds = selectedIds,
                commands = commands,
                shortcuts = shortcuts,
                status = status,
            )
        },
    )
    SettingsInsetDivider()
    SettingsItem(
        title = "\u0418\u043c\u043f\u043e\u0440\u0442 \u0438\u0437 \u0431\u0443\u0444\u0435\u0440\u0430 \u043e\u0431\u043c\u0435\u043d\u0430",
        glyph = Glyph.Download,
        onClick = {
            importTemplatesFromClipboard(manager, commands, shortcuts, preferences, activeId, status)
        },
    )
}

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
    // Only checked commands are exported, and only in selection mode with at least one check;
    // otherwise every command is. For example, checking two of five exports those two.
    val exported =
        if (selectionMode.value && selectedCommandIds.value.isNotEmpty()) {
            commands.value.filter { command ->
                command.id in selectedCommandIds.value
            }
        } else {
            commands.value
        }
    // The clip holds the same JSON as the store, shortcuts included, so another device can import
    // it with decodeCommands.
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
    activeId: MutableState<String?>,
    status: MutableState<String>,
) {
    // Only the first clip item's text is used. No clip or no text gives "", which decodes to two
    // empty lists.
    val parsed = decodeCommands(
        manager.primaryClip?.getItemAt(0)?.text?.toString().orEmpty(),
    )
    // Imported templates that fail validateTemplate are left out, and the difference in counts is
    // reported below.
    val compatibleImportedCommands = parsed.first.filter { command ->
        validateTemplate(command.template) == null
    }
    // The combined size before merging; a larger size afterwards means something new was added.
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
    // Shortcuts are merged the same way: existing options first, exact duplicates removed, capped
    // at 100 by MAX_COMMANDS.
    shortcuts.value =
        (shortcuts.value + parsed.second)
            .distinct()
            .take(MAX_COMMANDS)
    // The active id is saved unchanged, since importing never changes the selection.
    save(preferences, commands, shortcuts, activeId)
    // For example, three parsed templates with one invalid and at least one new gives the
    // compatible-imported message. Additions with none rejected give the imported message;
    // rejections with no additions give the unsupported-arguments message; otherwise the message
    // says there is nothing new.
    status.value =
        when {
            before < commands.value.size + shortcuts.value.size &&
                compatibleImportedCommands.size < parsed.first.size -> "Импортированы совместимые шаблоны"
            before < commands.value.size + shortcuts.value.size -> "Шаблоны импортированы"
            compatibleImportedCommands.size < parsed.first.size -> "В шаблонах есть неподдерживаемые аргументы"
            else -> "Новых шаблонов нет"
        }
}

/**
 * These small factories and readers wrap mutableStateOf and value so the editor dialog and its
 * buttons share one state object per field.
 */
internal fun SavedCommand.nameState(): MutableState<String> = mutableStateOf(name)

internal fun MutableState<String>.nameValue(): String = value

internal fun SavedCommand.templateState(): MutableState<String> = mutableStateOf(template)

internal fun MutableState<String>.templateValue(): String = value

internal fun errorState(): MutableState<String?> = mutableStateOf<String?>(null)

internal fun MutableState<String?>.errorValue(): String? = value

internal fun clearEditing(editingCommand: MutableState<SavedCommand?>) {
    // Clearing the editor state removes the dialog, since it is shown only while a command is set.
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
        // Names are cut to 80 characters as they are typed.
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
        // Templates are cut to 2048 characters. Any edit clears the validation error, so it stays
        // visible only until the text changes.
        OutlinedTextField(
            value = commandTemplate.templateValue(),
            onValueChange = remember(commandTemplate, commandError) {
                {
                        value ->
                    commandTemplate.value = value.take(MAX_TEMPLATE_LENGTH)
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
        // Tapping a chip appends its option after a space. trimStart removes the leading space
        // when the template was empty, so "" plus "--no-mtime" gives "--no-mtime". The result is
        // then cut to 2048 characters.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            shortcuts.value.forEach { shortcut ->
                AssistChip(
                    onClick = remember(shortcut, commandTemplate, commandError) {
                        {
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

/**
 * Limits used when saving and editing the shortcut list as text.
 */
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
    selectTemplateState: MutableState<String?>,
    context: Context,
    preferences1: SharedPreferences,
    shortcuts: MutableState<List<String>>,
    selectNameState: MutableState<String>,
    editorState: MutableState<SavedCommand?>
) {
    // Saving is enabled only when both name and template contain non-blank text.
    val z = !nameState.value.isBlank() && !templateState.value.isBlank()
    // An invalid template shows its error in the field and keeps the dialog open. Otherwise the
    // trimmed command replaces the entry with the same id or is appended, becomes selected through
    // select, and the dialog closes.
    TextButton(
        onClick = {
            errorState.value = validateTemplate(templateState.value)
            if (errorState.value != null) {
                return@TextButton
            }
            val command1 = command.copy(
                name = nameState.value.trim(),
                template = templateState.value.trim()
            )
            val current = commands.value
            val list = if (current.any { it.id == command.id }) {
                // Replaced in place, so the edited command keeps its position in the list.
                current.map { if (it.id == command.id) command1 else it }
            } else {
                // A new id, such as the one from the new-template item, is appended at the end.
                current + command1
            }
            setSavedCommands(commands, list)
            select(
                preferences,
                context,
                selectNameState,
                selectTemplateState,
                preferences1,
                commands,
                shortcuts,
                command1
            )
            editorState.value = null
        },
        enabled = z
    ) {
        ComposableSingletonsSealExtraSettingsScreens.saveLabel(this)
    }
}

@Composable
private fun SealCommandCancelButton(editorState: MutableState<SavedCommand?>) {
    // Closes the editor without saving; the remembered field states are dropped along with the
    // dialog.
    TextButton(
        onClick = {
            editorState.value = null
        }
    ) {
        ComposableSingletonsSealExtraSettingsScreens.cancelLabel(this)
    }
}

/**
 * Sets the given flag to false.
 */
private fun dismissEditorDialog(editorOpen: MutableState<Boolean>) {
    editorOpen.value = false
}

@Composable
private fun SealCommandDeleteButton(
    commands: MutableState<List<SavedCommand>>,
    command: SavedCommand?,
    preferences: SealPreferences,
    templateState: MutableState<String?>,
    context: Context,
    preferences1: SharedPreferences,
    shortcuts: MutableState<List<String>>,
    editorOpen: MutableState<Boolean>,
    deleteOpen: MutableState<Boolean>,
    selectedIds: MutableState<Set<String>>,
    nameState: MutableState<String>
) {
    // Removes every checked id. If the active command was among them, the first remaining one is
    // selected through select, which writes the download settings and the store; otherwise only
    // the store is written. The selection flag, the dialog flag and the checks are then reset.
    TextButton(
        onClick = {
            val remaining = commands.value.filter { !selectedIds.value.contains(it.id) }
            setSavedCommands(commands, remaining)
            if (command != null && selectedIds.value.contains(command.id)) {
                select(
                    preferences,
                    context,
                    nameState,
                    templateState,
                    preferences1,
                    commands,
                    shortcuts,
                    commands.value.firstOrNull()
                )
            } else {
                save(preferences1, commands, shortcuts, templateState)
            }
            editorOpen.value = false
            deleteOpen.value = false
            selectedIds.value = emptySet()
        }
    ) {
        ComposableSingletonsSealExtraSettingsScreens.deleteDialogLabel(this)
    }
}

@Composable
private fun SealCommandCloseEditorButton(editorOpen: MutableState<Boolean>) {
    // Only closes the dialog flag it is given; the list stays unchanged.
    TextButton(
        onClick = {
            editorOpen.value = false
        }
    ) {
        ComposableSingletonsSealExtraSettingsScreens.closeLabel(this)
    }
}

/**
 * One shortcut per line, matching how the save button splits the text.
 */
private fun createShortcutsTextState(shortcuts: MutableState<List<String>>) =
    mutableStateOf(shortcuts.value.joinToString("\n"))

private fun getShortcutsText(state: MutableState<String>): String = state.value

private fun dismissImportDialog(importOpen: MutableState<Boolean>) {
    importOpen.value = false
}

@Composable
private fun SealCommandShortcutsField(state: MutableState<String>) {
    // Input is cut to 2048 characters while typing.
    OutlinedTextField(
        value = getShortcutsText(state),
        onValueChange = { state.value = it.take(MAX_SHORTCUT_CHARS) },
        label = ComposableSingletonsSealExtraSettingsScreens.oneTagPerLineLabel,
        minLines = 4
    )
}

@Composable
private fun SealCommandSaveShortcutsButton(
    shortcutList: MutableState<List<String>>,
    shortcutsInput: MutableState<String>,
    preferences: SharedPreferences,
    commands: MutableState<List<SavedCommand>>,
    shortcutsText: MutableState<String?>,
    importOpen: MutableState<Boolean>
) {
    // Lines are trimmed, blanks dropped, duplicates removed and the result capped at 100. For
    // example, "a\n\n a\nb" becomes [a, b]. The list is then saved with the current commands and
    // active id.
    TextButton(
        onClick = {
            val shortcuts = getShortcutsText(shortcutsInput).lines()
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .distinct()
                .take(MAX_SHORTCUTS)
            shortcutList.value = shortcuts
            save(preferences, commands, shortcutList, shortcutsText)
            importOpen.value = false
        }
    ) {
        ComposableSingletonsSealExtraSettingsScreens.saveLabel(this)
    }
}

@Composable
private fun SealCommandImportCancelButton(importOpen: MutableState<Boolean>) {
    // Closes the shortcut dialog without saving; the typed text is dropped with it.
    TextButton(
        onClick = {
            importOpen.value = false
        }
    ) {
        ComposableSingletonsSealExtraSettingsScreens.cancelDialogLabel(this)
    }
}

/**
 * parseSealCommand throwing means the template is invalid. The exception message, or a generic
 * text when it has none, is returned; null means the template parsed.
 */
private fun validateTemplate(template: String): String? =
    runCatching { parseSealCommand(template) }.exceptionOrNull()?.let { it.message ?: "Не удалось разобрать аргументы" }

/**
 * The layout is {"templates":[{"id","name","template"}],"shortcuts":[{"option"}]}, and
 * decodeCommands reads exactly these keys.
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

/**
 * Any parse error gives two empty lists. Input is cut to 512000 characters first, so longer JSON
 * usually fails to parse and also gives two empty lists.
 */
private fun decodeCommands(raw: String): Pair<List<SavedCommand>, List<String>> =
    runCatching {
        val json = JSONObject(raw.take(512_000))
        val templates = json.optJSONArray("templates") ?: JSONArray()
        val shortcuts = json.optJSONArray("shortcuts") ?: JSONArray()
        // At most 100 entries are read, counted before filtering. A blank id is replaced by a
        // random UUID, ids and names are cut to 80 characters and templates to 2048. Entries with
        // a blank name or template are dropped, and for a repeated id only the first one is kept.
        val parsedTemplates = (0 until minOf(templates.length(), 100)).map { index ->
            val item = templates.optJSONObject(index) ?: JSONObject()
            SavedCommand(
                id = item.optString("id").take(80).ifBlank { UUID.randomUUID().toString() },
                name = item.optString("name").trim().take(80),
                template = item.optString("template").trim().take(2048)
            )
        }.filter { it.name.isNotBlank() && it.template.isNotBlank() }.distinctBy { it.id }
        // Up to 100 shortcut entries are read, each cut to 160 characters, with blanks dropped and
        // exact duplicates removed.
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
    var showComponents by rememberSaveable { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    // Read once per context and reused by the version row.
    val installed = remember(context) { AppUpdater.installed(context) }
    val clipboard = context.getSystemService(ClipboardManager::class.java)
    SettingsSection("Проект") {
        // A successful openUri sets the message to "", which hides it. If openUri throws, for
        // example when nothing can handle the address, the message shows the failure text.
        fun open(url: String) {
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
        // The clip text is the version name followed by the version in parentheses. The notice
        // confirms the copy even when there is no clipboard service.
        SettingsItem(
            title = "Версия",
            subtitle = "Нажмите, чтобы скопировать сведения",
            value = installed.name,
            glyph = Glyph.Info,
            onClick = {
                clipboard?.setPrimaryClip(
                    ClipData.newPlainText("version", "${installed.name} (${installed.version})")
                )
                message = "Версия скопирована"
            }
        )
    }
    // Shared by link failures and the copy notice; an empty message hides the line.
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
                    // Each component is shown with a second line saying whether it is the app
                    // itself or an outside project.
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

// The About screen's project link buttons and copy-info action, plus small state setters and
// readers used by the Seal settings screens.

/** The components listed in the About dialog; isApp marks the app's own part. */
private class AppComponent(val name: String, val isApp: Boolean = false)

/**
 * Only the first entry is marked as the app itself.
 */
private val AppComponents = listOf(
    AppComponent("YouTube Black", isApp = true),
    AppComponent("yt-dlp"),
    AppComponent("youtubedl-android"),
    AppComponent("NewPipe Extractor"),
    AppComponent("FFmpeg"),
)

// Same as AboutProjectLinks' open: success clears the notice, a failure shows the error text.
private fun openLink(handler: UriHandler, notice: MutableState<String>, url: String) {
    notice.value = runCatching {
        handler.openUri(url)
        ""
    }.getOrDefault("Не удалось открыть ссылку")
}

// --- File-level settings/command helpers ---

private fun interactionLongValue(state: State<Long>): Long = state.value

private fun commandLongValue(state: State<Long>): Long = state.value

/**
 * These setters only assign a value to the given state, and readers of that state recompose.
 */
private fun setSavedCommands(
    state: MutableState<List<SavedCommand>>,
    value: List<SavedCommand>,
) {
    state.value = value
}

private fun setCommandNames(
    state: MutableState<List<String>>,
    value: List<String>,
) {
    state.value = value
}

private fun setCommandQuery(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

private fun setSelectedCommand(
    state: MutableState<SavedCommand?>,
    value: SavedCommand?,
) {
    state.value = value
}

private fun setSelectedKeys(
    state: MutableState<Set<String>?>,
    value: Set<String>?,
) {
    state.value = value
}

private fun setCommandFilter(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

private fun setCommandFieldOne(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

private fun setCommandFieldTwo(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

private fun setCommandFieldThree(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

private fun setCommandDraft(
    state: MutableState<String?>,
    value: String?,
) {
    state.value = value
}

private fun setCopyNotice(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

/**
 * Opens a fixed channel address through openLink, so a failure also lands in the notice.
 */
private fun openTelegramLink(handler: UriHandler, notice: MutableState<String>) {
    openLink(handler, notice, "https://t.me/example_channel")
}

/**
 * Raises the flag that shows a dialog; hideAboutDialog lowers it.
 */
private fun showAboutDialog(state: MutableState<Boolean>) {
    state.value = true
}

private fun hideAboutDialog(state: MutableState<Boolean>) {
    state.value = false
}

/**
 * Three lines: app name and version; Android release with its API level; then the supported ABIs,
 * comma-separated in the device's preference order.
 */
private fun copyAppInfo(manager: ClipboardManager, app: InstalledApp, notice: MutableState<String>) {
    val text = buildString {
        append("YouTube Black ").append(app.name).append(" (").append(app.version).append(")\n")
        append("Android ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n")
        append(Build.SUPPORTED_ABIS.joinToString())
    }
    // The notice is set only after the clip has been placed.
    manager.setPrimaryClip(ClipData.newPlainText("YouTube Black", text))
    setCopyNotice(notice, "Сведения скопированы")
}

/**
 * Each button opens a fixed project page through openLink, so a failed open shows the failure text
 * in the shared notice.
 */
@Composable
private fun AboutProjectLinksButtons(
    handler: UriHandler,
    notice: MutableState<String>
) = Column(
    horizontalAlignment = Alignment.Start,
    verticalArrangement = Arrangement.Top
) {
    TextButton(
        content = { Text("yt-dlp / YouTube Black") },
        onClick = { openLink(handler, notice, "https://github.com/yt-dlp/yt-dlp") }
    )
    TextButton(
        content = { Text("youtubedl-android") },
        onClick = { openLink(handler, notice, "https://github.com/JunkFood02/youtubedl-android") }
    )
    TextButton(
        content = { Text("NewPipe Extractor") },
        onClick = {
            openLink(
                handler,
                notice,
                "https://github.com/TeamNewPipe/NewPipeExtractor"
            )
        }
    )
    TextButton(
        content = { Text("FFmpeg") },
        onClick = { openLink(handler, notice, "https://ffmpeg.org/") }
    )
}


@Composable
private fun CloseNoticeButton(dialogVisible: MutableState<Boolean>) {
    // Only lowers the given dialog flag.
    TextButton(
        content = { Text("Закрыть") },
        onClick = { dialogVisible.value = false }
    )
}
