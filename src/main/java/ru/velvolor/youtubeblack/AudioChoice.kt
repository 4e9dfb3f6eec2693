/*
 * Holds one selectable audio track and its ranking data.
 */
package ru.velvolor.youtubeblack

data class AudioChoice(val id: String, val key: String, val label: String, val original: Boolean, val bitrate: Double, val preference: Int = 0)
