/*
 * Holds a version code and a millisecond time, both defaulting to zero.
 */
package ru.velvolor.youtubeblack

data class UpdateSnooze(
    val versionCode: Long = 0,
    val untilMs: Long = 0,
)
