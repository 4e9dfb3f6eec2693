/*
 * Sync status value: in-progress flag, error text, and whether login is required.
 */
package ru.velvolor.youtubeblack

data class VoiceNotesSyncState(
    val busy: Boolean = false, val error: String = "", val needsLogin: Boolean = false
)
