/*
 * Immutable value bundling one stroke's data string, width, opacity, start, end and clipped flag.
 */
package ru.velvolor.youtubeblack

data class PencilStroke(
    val data: String,
    val width: Float,
    val opacity: Float,
    val start: Float,
    val end: Float,
    val clipped: Boolean,
)
