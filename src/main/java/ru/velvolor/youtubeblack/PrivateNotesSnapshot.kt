/*
 * Immutable store state: a load flag, the notes, the sync cursor, the imports set and an error
 * message.
 */
package ru.velvolor.youtubeblack

data class PrivateNotesSnapshot(
    val loaded: Boolean = false,
    val notes: List<PrivateNote> = emptyList(),
    val cursor: Long = 0,
    val imports: Set<String> = emptySet(),
    val error: String = ""
)
