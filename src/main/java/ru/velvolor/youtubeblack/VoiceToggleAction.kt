/*
 * Toggles playback of one voice note by forwarding it, with the panel's shared state, to
 * privateNotesPanelToggleVoice. Both the scope string captured at construction and the live
 * currentVoiceScope are passed, along with the lifecycle and the canStartVoicePlayback check. The
 * onVoicePlaybackStart callback is also passed. Owner and credentials may be null.
 */
package ru.velvolor.youtubeblack

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class VoiceToggleAction(
    private val voice: VoiceNote,
    private val voicePlayback: VoicePlaybackController,
    private val onVoicePlaybackStart: () -> Unit,
    private val voiceScope: String,
    private val auth: CloudCredentials?,
    private val scope: CoroutineScope,
    private val voiceBusy: MutableState<Boolean>,
    private val playback: State<VoicePlaybackState>,
    private val voiceDownloadJob: MutableState<Job?>,
    private val loadingVoice: MutableState<String?>,
    private val localError: MutableState<String?>,
    private val voiceStore: VoiceNotesStore,
    private val canStartVoicePlayback: () -> Boolean,
    private val lifecycle: Lifecycle,
    private val currentVoiceScope: State<String>,
    private val owner: PrivateNotesOwner?,
) : () -> Unit {
    /**
     * Only the voice and the captured scope string are fixed per instance. Every State and
     * MutableState holder is passed as a reference, so each tap works with the holders' current
     * contents.
     */
    override fun invoke() =
        privateNotesPanelToggleVoice(
            voicePlayback,
            onVoicePlaybackStart,
            voiceScope,
            auth,
            scope,
            voiceBusy,
            playback,
            voiceDownloadJob,
            loadingVoice,
            localError,
            voiceStore,
            canStartVoicePlayback,
            lifecycle,
            currentVoiceScope,
            owner,
            voice,
        )
}
