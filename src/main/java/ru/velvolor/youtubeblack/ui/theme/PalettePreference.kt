/*
 * Immutable palette settings; defaults give a non-dynamic, monochrome palette at hue 140 without
 * high contrast.
 */
package ru.velvolor.youtubeblack.ui.theme

data class PalettePreference(
	val dynamic: Boolean = false,
	val hue: Int = 140,
	val style: PaletteStyle = PaletteStyle.Monochrome,
	val highContrast: Boolean = false,
)
