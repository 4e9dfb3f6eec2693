/*
 * A null id adds a new note under mediaKey; any other id edits that note, and mediaKey goes
 * unused.
 */
package ru.velvolor.youtubeblack

suspend fun saveNote(
    id: String?,
    store: PrivateNotesStore,
    mediaKey: String,
    text: String,
    time: Long?
) {
    if (id == null) {
        store.add(mediaKey, text, time)
    } else {
        store.edit(id, text, time)
    }
}
