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

/**
 * Appearance page with colour, theme and language sections. Each opens its own choice sheet,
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
    val localeManager = context.getSystemService(LocaleManager::class.java)
    // An empty locale list yields an empty tag. That matches the "" option in the language sheet,
    // so the system-language entry shows as selected.
    val languageTag = localeManager.applicationLocales.toLanguageTags()
    // rememberSaveable keeps an open sheet open after configuration changes such as rotation.
    val themeSheetOpen = rememberSaveable { mutableStateOf(false) }
    val paletteSheetOpen = rememberSaveable { mutableStateOf(false) }
    val languageSheetOpen = rememberSaveable { mutableStateOf(false) }

    SealSettingsPage(
        title = SettingsDestination.Appearance.title,
        scrollState = scrollState,
        onBack = onBack,
    ) {
        SettingsSection(title = "Цвета") {
            colorsSection(
                preference = palettePreference,
                state = paletteSheetOpen,
                context = context,
                scope = this
            )
        }

        SettingsSection(title = "Тема и язык") {
            themeAndLanguageSection(
                mode = themeMode,
                themeState = themeSheetOpen,
                preference = palettePreference,
                context = context,
                s = languageTag,
                languageState = languageSheetOpen,
                scope = this,
            )
        }
    }

    // Sheets are drawn after the page, outside its scrolling content, and only while their own
    // flag is true.
    if (isThemeSheetOpen(themeSheetOpen)) {
        // Keyed on context and state, so the same lambda instance is reused across recompositions
        // until one of them changes.
        val onSelect = remember(context, themeSheetOpen) { { mode: ThemeMode ->
            selectTheme(context, themeSheetOpen, mode)
        } }
        val onDismiss = remember(themeSheetOpen) { { dismissThemeSheet(themeSheetOpen) } }
        SettingsChoiceSheet(
            title = "Тема",
            options = ThemeMode.entries,
            selected = themeMode,
            label = { it.label },
            onSelect = onSelect,
            onDismiss = onDismiss,
        )
    }

    if (isPaletteSheetOpen(paletteSheetOpen)) {
        val onSelect = remember(context, palettePreference, paletteSheetOpen) { { style: PaletteStyle ->
            selectPalette(context, palettePreference, paletteSheetOpen, style)
        } }
        val onDismiss = remember(paletteSheetOpen) { { dismissPaletteSheet(paletteSheetOpen) } }
        SettingsChoiceSheet(
            title = "Палитра",
            options = PaletteStyle.entries,
            selected = palettePreference.style,
            label = ::paletteStyleLabel,
            onSelect = onSelect,
            onDismiss = onDismiss,
        )
    }

    if (isLanguageSheetOpen(languageSheetOpen)) {
        // An empty tag stands for the system language.
        val languageOptions = listOf("", "ru")
        val onSelect = remember(languageSheetOpen, localeManager) { { tag: String ->
            selectLanguage(localeManager, languageSheetOpen, tag)
        } }
        val onDismiss = remember(languageSheetOpen) { { dismissLanguageSheet(languageSheetOpen) } }
        SettingsChoiceSheet(
            title = "Язык",
            options = languageOptions,
            selected = languageTag,
            label = ::languageLabel,
            onSelect = onSelect,
            onDismiss = onDismiss,
        )
    }
}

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

private const val COMMAND_LIMIT = 2048

/**
 * List order is display order, not ascending hue. After 350 it wraps to 35.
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
 * Each entry is one string, so a flag and its argument, as in "--remux-video mkv", stay together.
 */
private val defaultShortcuts: List<String> = listOf(
    "--no-mtime",
    "--embed-metadata",
    "--embed-thumbnail",
    "--remux-video mkv",
)

private const val COMMAND_EXAMPLE = "-S \"res:720,ext\" --embed-metadata"

private const val TEMPLATE_LIMIT = 100
