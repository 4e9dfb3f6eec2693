/*
 * Lists the settings screens, each with a title shown in Russian, a glyph and an optional subtitle
 * that defaults to an empty string.
 */
package ru.velvolor.youtubeblack

enum class SettingsDestination(val title: String, val glyph: Glyph, val subtitle: String = "") {
    Overview("Настройки", Glyph.Settings),
    General("Общие", Glyph.Settings, "Загрузчик, уведомления и история"),
    Directory("Папки загрузки", Glyph.Storage, "Места сохранения и имена файлов"),
    Format("Формат", Glyph.Music, "Видео, аудио и субтитры"),
    Network("Сеть", Glyph.Wifi, "Подключение, скорость и cookies"),
    Commands("Пользовательские команды", Glyph.Edit, "Шаблоны параметров yt-dlp"),
    Appearance("Оформление", Glyph.Appearance, "Тема и язык"),
    Interaction("Интерфейс и управление", Glyph.Haptics, "Настройки перед загрузкой и тактильный отклик"),
    /**
     * About, Subtitles, Cookies, Storage and Overview pass no subtitle, so theirs is empty.
     */
    About("О приложении", Glyph.Info),
    Subtitles("Субтитры", Glyph.Subtitles),
    Cookies("Cookies", Glyph.Youtube),
    Storage("Хранилище", Glyph.Storage)
}
