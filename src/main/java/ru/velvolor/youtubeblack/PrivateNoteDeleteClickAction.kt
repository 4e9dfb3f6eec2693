/*
 * Handles a tap on a note's delete control. It plays a selection haptic, then hands
 * privateNotesPanelChange the shared panel state, a deferred delete of this note and a flag.
 */
package ru.velvolor.youtubeblack

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class PrivateNoteDeleteClickAction(
    private val feedback: UiHaptics,
    private val note: PrivateNote,
    private val store: PrivateNotesStore,
    private val editing: MutableState<String?>,
    private val scope: CoroutineScope,
    private val writing: MutableState<Boolean>,
    private val localError: MutableState<String?>,
    private val owner: PrivateNotesOwner?,
    private val auth: CloudCredentials?,
    private val draft: MutableState<String>,
    private val attached: MutableState<Long?>,
    private val voiceStore: VoiceNotesStore,
) : () -> Unit {
    override fun invoke() {
        feedback.selection()
        // The last argument is computed at tap time. It is true only when the note being deleted
        // is the one currently open for editing.
        privateNotesPanelChange(
            scope,
            writing,
            localError,
            owner,
            auth,
            draft,
            editing,
            attached,
            store,
            voiceStore,
            PrivateNoteDeleteAction(
                store,
                note,
            ),
            editing.value == note.id,
        )
    }
}
