/*
 * Adds a finished recording to the voice store, then syncs voice notes, but only if the recording
 * still belongs to the panel it started in. The scope string captured at construction is compared
 * with the live currentVoiceScope, and ownership is rechecked.
 */
package ru.velvolor.youtubeblack

import androidx.compose.runtime.State
import java.io.File
import java.util.concurrent.CancellationException

internal class VoiceRecordingSaveAction(
    private val voiceScope: String,
    private val voiceStore: VoiceNotesStore,
    private val mediaKey: String,
    private val currentVoiceScope: State<String>,
    private val owner: PrivateNotesOwner?,
    private val auth: CloudCredentials?,
) : suspend (File, Long, Long) -> Unit {
    /** Saves the recording only while the voice scope and the owner are unchanged. */
    override suspend fun invoke(file: File, positionMs: Long, durationMs: Long) {
        if (
            currentVoiceScope.value != voiceScope ||
            !privateNotesPanelStillOwner(owner, auth)
        ) {
            // Using a CancellationException lets a coroutine caller treat the mismatch as
            // cancellation rather than as an error.
            throw CancellationException("Voice scope changed")
        }
        voiceStore.addRecording(mediaKey, file, positionMs, durationMs)
        privateNotesPanelSyncVoice(auth, owner, voiceStore)
    }
}
