/*
 * Keeps the theme mode and palette settings in the "appearance" shared preferences file and
 * exposes them to Compose as state that follows later writes. The setters write through an editor
 * with apply. Each composable reads the stored value once when first composed. It then keeps the
 * value current through a change listener that a DisposableEffect registers and removes on
 * dispose. Missing or unrecognised stored names fall back to defaults.
 */
package ru.velvolor.youtubeblack.ui.theme

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

/**
 * Returns Auto when "theme" is absent or holds a name that matches no ThemeMode entry.
 */
fun readThemeMode(preferences: SharedPreferences): ThemeMode =
    ThemeMode.entries.find { it.name == preferences.getString("theme", null) } ?: ThemeMode.Auto

@Composable
fun rememberThemeMode(): ThemeMode {
    val context = LocalContext.current
    val preferences = remember(context) { context.getSharedPreferences("appearance", 0) }
    var mode by remember(preferences) { mutableStateOf(readThemeMode(preferences)) }
    DisposableEffect(preferences) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "theme") mode = readThemeMode(preferences)
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        // Reads again after registering, so a write that lands between the initial read and
        // registration is still picked up.
        mode = readThemeMode(preferences)
        onDispose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    return mode
}

fun setThemeMode(context: Context, mode: ThemeMode) {
    context.getSharedPreferences("appearance", 0).edit().putString("theme", mode.name).apply()
}

@Composable
fun rememberPalettePreference(): PalettePreference {
    val context = LocalContext.current
    val preferences = remember(context) { context.getSharedPreferences("appearance", 0) }
    var palette by remember(preferences) { mutableStateOf(readPalettePreference(preferences)) }
    DisposableEffect(preferences) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key != "theme") palette = readPalettePreference(preferences)
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        palette = readPalettePreference(preferences)
        onDispose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    return palette
}

fun setPalettePreference(context: Context, palette: PalettePreference) {
    // All four values go into one edit, so they are applied together rather than as separate
    // writes.
    context.getSharedPreferences("appearance", 0).edit()
        .putBoolean("dynamic_colors", palette.dynamic)
        .putInt("palette_hue", palette.hue)
        .putString("palette_style", palette.style.name)
        .putBoolean("high_contrast", palette.highContrast)
        .apply()
}

private fun readPalettePreference(preferences: SharedPreferences): PalettePreference {
    val dynamic = preferences.getBoolean("dynamic_colors", false)
    // Defaults to 140; stored values outside 0..359 are clamped, so 400 becomes 359 and -5 becomes
    // 0.
    val hue = preferences.getInt("palette_hue", 140).coerceIn(0, 359)
    val paletteStyleName = preferences.getString("palette_style", null)
    // A missing or unknown style name falls back to Monochrome.
    val style = PaletteStyle.entries.find { it.name == paletteStyleName } ?: PaletteStyle.Monochrome
    val highContrast = preferences.getBoolean("high_contrast", false)
    return PalettePreference(
        dynamic = dynamic,
        hue = hue,
        style = style,
        highContrast = highContrast
    )
}
