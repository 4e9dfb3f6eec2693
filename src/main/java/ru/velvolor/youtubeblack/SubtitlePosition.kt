/*
 * Subtitle placement options: display title, fractional line position and anchor value.
 */
package ru.velvolor.youtubeblack

enum class SubtitlePosition(val title: String, val line: Float, val anchor: Int) {
    BOTTOM("Снизу", 0.92f, 2),
    CENTER("Центр", 0.5f, 1),
    TOP("Сверху", 0.08f, 0),
}
