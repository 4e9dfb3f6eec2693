package ru.velvolor.youtubeblack.ui.theme

/**
 * The user-selectable appearance: follow the system, or force light/dark.
 */
enum class ThemeMode(val label: String) {
    /**
     * label is the text shown to the user. Any new entry also needs a splash theme in
     * YouTubeBlackTheme's when.
     */
    Light("Светлая"),
    Dark("Тёмная"),
    Auto("Авто")
}
