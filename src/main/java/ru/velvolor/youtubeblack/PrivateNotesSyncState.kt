/*
 * Holds sync status as immutable values; defaults mean idle, with no error and no login required.
 */
package ru.velvolor.youtubeblack

data class PrivateNotesSyncState(
    val busy: Boolean = false,
    val error: String = "",
    val needsLogin: Boolean = false
)
