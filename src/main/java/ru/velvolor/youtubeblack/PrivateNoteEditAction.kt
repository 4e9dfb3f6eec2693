/*
 * Opens a note for editing. After a selection haptic it copies the note's id, text and attached
 * position into the shared editor state.
 */
package ru.velvolor.youtubeblack

import androidx.compose.runtime.MutableState

internal class PrivateNoteEditAction(
    private val feedback: UiHaptics,
    private val note: PrivateNote,
    private val editing: MutableState<String?>,
    private val draft: MutableState<String>,
    private val attached: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() {
        feedback.selection()
        editing.value = note.id
        draft.value = note.text
        attached.value = note.positionMs
    }
}
