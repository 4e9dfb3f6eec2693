/*
 * Deletes one voice note by passing it to privateNotesPanelDeleteVoice. It also passes the
 * playback controller, busy and loading flags, download job, playback state, store, owner,
 * credentials and error state.
 */
package ru.velvolor.youtubeblack

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class VoiceDeleteAction(
    private val voice: VoiceNote,
    private val voicePlayback: VoicePlaybackController,
    private val scope: CoroutineScope,
    private val voiceBusy: MutableState<Boolean>,
    private val loadingVoice: MutableState<String?>,
    private val voiceDownloadJob: MutableState<Job?>,
    private val playback: State<VoicePlaybackState>,
    private val voiceStore: VoiceNotesStore,
    private val owner: PrivateNotesOwner?,
    private val auth: CloudCredentials?,
    private val localError: MutableState<String?>,
) : () -> Unit {
    /**
     * Only the voice is fixed per instance. The State and MutableState holders are passed as
     * references rather than their current values, so the callee sees any later changes to them.
     */
    override fun invoke() =
        privateNotesPanelDeleteVoice(
            voicePlayback,
            scope,
            voiceBusy,
            loadingVoice,
            voiceDownloadJob,
            playback,
            voiceStore,
            owner,
            auth,
            localError,
            voice,
        )
}
