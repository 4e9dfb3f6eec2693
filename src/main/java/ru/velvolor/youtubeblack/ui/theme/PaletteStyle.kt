/*
 * Lists the palette styles, each paired with a Russian display label.
 */
package ru.velvolor.youtubeblack.ui.theme

enum class PaletteStyle(val label: String) {
    Tonal("Мягкая"),
    Muted("Приглушённая"),
    Fruit("Разноцветная"),
    Vibrant("Яркая"),
    Monochrome("Монохромная"),
}
