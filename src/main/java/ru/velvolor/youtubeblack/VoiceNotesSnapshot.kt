/*
 * Immutable state of the notes store: load flag, notes, cursor, string set and error text.
 */
package ru.velvolor.youtubeblack

data class VoiceNotesSnapshot(
    val loaded: Boolean = false,
    val notes: List<VoiceNote> = emptyList(),
    val cursor: Long = 0,
    val imports: Set<String> = emptySet(),
    val error: String = "",
)
