package ru.velvolor.youtubeblack

import android.app.LocaleManager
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import ru.velvolor.youtubeblack.ui.theme.PalettePreference
import ru.velvolor.youtubeblack.ui.theme.PaletteStyle
import ru.velvolor.youtubeblack.ui.theme.ThemeMode
import ru.velvolor.youtubeblack.ui.theme.setPalettePreference
import ru.velvolor.youtubeblack.ui.theme.setThemeMode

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
    SettingsItem(
        "Тема", Glyph.Appearance, onClick = { setThemeExpanded(themeExpanded, true) },
        value = themeMode.label
    )
    DropdownMenu(
        expanded = themeExpanded.value,
        onDismissRequest = { setThemeExpanded(themeExpanded, false) }
    ) {
        ThemeMode.entries.forEach { m ->
            DropdownMenuItem(
                text = { Text(m.label) },
                onClick = {
                    setThemeMode(ctx, m)
                    setThemeExpanded(themeExpanded, false)
                }
            )
        }
    }
    SettingsInsetDivider()
    // copy keeps style, hue and the dynamic flag while toggling contrast.
    SettingsSwitchItem(
        "Высокая контрастность", Glyph.Appearance,
        checked = palette.highContrast,
        onCheckedChange = { setPalettePreference(ctx, palette.copy(highContrast = it)) }
    )
    SettingsInsetDivider()
    LanguageSetting(languageTag, languageExpanded, localeManager)
    SettingsInsetDivider()
    // The tap does nothing when no activity handles the per-app language screen, since
    // startActivity would throw.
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
    // Any tag other than "ru" is labeled as following the system.
    SettingsItem(
        "Язык", Glyph.Settings,
        onClick = { setLanguageExpanded(expanded, true) },
        value = if (tag == "ru") "Русский" else "Как в системе"
    )
    DropdownMenu(
        expanded = expanded.value,
        onDismissRequest = { setLanguageExpanded(expanded, false) }
    ) {
        // The menu is closed before the locale is applied, since changing app locales can recreate
        // the activity.
        LanguageOptions.forEach { opt ->
            DropdownMenuItem(
                text = { Text(if (opt == "ru") "Русский" else "Как в системе") },
                onClick = {
                    setLanguageExpanded(expanded, false)
                    localeManager.setApplicationLocales(LocaleList.forLanguageTags(opt))
                }
            )
        }
    }
}

@Composable
internal fun PaletteSettings(palette: PalettePreference, expanded: MutableState<Boolean>) {
    val ctx = LocalContext.current
    SettingsItem(
        "Палитра", Glyph.Appearance,
        onClick = { setPaletteExpanded(expanded, true) },
        value = palette.style.label
    )
    DropdownMenu(expanded = expanded.value, onDismissRequest = { setPaletteExpanded(expanded, false) }) {
        // Choosing a style also turns system colors off, so the chosen style takes effect.
        PaletteStyle.entries.forEach { s ->
            DropdownMenuItem(
                text = { Text(s.label) },
                onClick = {
                    setPalettePreference(ctx, palette.copy(style = s, dynamic = false))
                    setPaletteExpanded(expanded, false)
                }
            )
        }
    }
    // Hue chips are shown only for styles other than Monochrome.
    if (palette.style != PaletteStyle.Monochrome) {
        FlowRow(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // A chip counts as selected only while system colors are off, so turning them on
            // deselects every chip. Tapping a chip turns them off again. The dot uses the hue as
            // HSL degrees; 120 gives a mid green.
            appearanceHues.forEach { (name, hue) ->
                val selected = !palette.dynamic && palette.hue == hue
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
    // Only the dynamic flag changes, so style and hue survive and come back when it is turned off.
    SettingsSwitchItem(
        "Системные цвета", Glyph.Appearance,
        checked = palette.dynamic,
        onCheckedChange = { setPalettePreference(ctx, palette.copy(dynamic = it)) },
        subtitle = "Использовать цвета оформления Android"
    )
}

/**
 * Only "ru" gets its own label; any other tag, this first entry included, is shown as the system
 * choice.
 */
internal val LanguageOptions = listOf("", "ru")
