/*
 * Lists the app's tabs, each pairing a title string with a Glyph.
 */
package ru.velvolor.youtubeblack

internal enum class AppTab(val title: String, val glyph: Glyph) {
  Library("Видео", Glyph.Library),
  Music("Музыка", Glyph.Music),
  Favorites("Избранное", Glyph.Favorite),
  Prn("porn", Glyph.Peach),
  Settings("Настройки", Glyph.Settings)
}
