/*
 * Deletes one stored note by its id, discarding the store's result.
 */
package ru.velvolor.youtubeblack

internal class PrivateNoteDeleteAction(
    private val store: PrivateNotesStore,
    private val note: PrivateNote,
) : suspend () -> Unit {
    override suspend fun invoke() = store.delete(note.id).let { Unit }
}
