package ru.velvolor.youtubeblack

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Shared steps of the private notes panel: its actions (PrivateNoteDeleteClickAction,
// PrivateNotesRetryAction, Voice*Action) forward here.

internal fun voiceDownloadJobValue(state: MutableState<Job?>): Job? = state.value

/** The panel's owner still belongs to the signed-in account the action was built with. */
internal fun privateNotesPanelStillOwner(owner: PrivateNotesOwner?, auth: CloudCredentials): Boolean =
    owner == PrivateNotes.owner(auth) && CloudLibrary.matches(auth)

internal fun privateNotesPanelSyncVoice(auth: CloudCredentials, owner: PrivateNotesOwner?, voiceStore: VoiceNotesStore) {
    if (privateNotesPanelStillOwner(owner, auth)) VoiceNotes.requestSync(voiceStore, auth)
}

/** Syncs the text notes, then queues the voice notes, while the owner is unchanged. */
internal suspend fun CoroutineScope.synchronize(
    auth: CloudCredentials,
    owner: PrivateNotesOwner?,
    store: PrivateNotesStore,
    voiceStore: VoiceNotesStore,
) {
    if (!privateNotesPanelStillOwner(owner, auth)) return
    PrivateNotes.synchronize(store, auth)
    privateNotesPanelSyncVoice(auth, owner, voiceStore)
}

/** Runs one note change; on success closes the editor when [closeEditor] and syncs. */
internal fun privateNotesPanelChange(
    scope: CoroutineScope,
    writing: MutableState<Boolean>,
    localError: MutableState<String?>,
    owner: PrivateNotesOwner?,
    auth: CloudCredentials,
    draft: MutableState<String>,
    editing: MutableState<String?>,
    attached: MutableState<Long?>,
    store: PrivateNotesStore,
    voiceStore: VoiceNotesStore,
    change: suspend () -> Unit,
    closeEditor: Boolean,
) {
    if (writing.value) return
    writing.value = true
    localError.value = null
    scope.launch {
        try {
            if (!privateNotesPanelStillOwner(owner, auth)) return@launch
            change()
            if (closeEditor) {
                editing.value = null
                draft.value = ""
                attached.value = null
            }
            synchronize(auth, owner, store, voiceStore)
        } catch (e: CancellationException) {
            throw e
        } catch (_: PrivateNotesStorageLimitException) {
            localError.value = "Достигнут лимит комментариев на устройстве"
        } catch (_: Exception) {
            localError.value = "Не удалось сохранить комментарий"
        } finally {
            writing.value = false
        }
    }
}

internal fun privateNotesPanelRetry(
    feedback: UiHaptics,
    scope: CoroutineScope,
    store: PrivateNotesStore,
    voiceStore: VoiceNotesStore,
    localError: MutableState<String?>,
    auth: CloudCredentials,
    owner: PrivateNotesOwner?,
) {
    feedback.selection()
    localError.value = null
    scope.launch {
        try {
            synchronize(auth, owner, store, voiceStore)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            localError.value = "Не удалось синхронизировать"
        }
    }
}

internal fun privateNotesPanelDeleteVoice(
    voicePlayback: VoicePlaybackController,
    scope: CoroutineScope,
    voiceBusy: MutableState<Boolean>,
    loadingVoice: MutableState<String?>,
    voiceDownloadJob: MutableState<Job?>,
    playback: State<VoicePlaybackState>,
    voiceStore: VoiceNotesStore,
    owner: PrivateNotesOwner?,
    auth: CloudCredentials,
    localError: MutableState<String?>,
    voice: VoiceNote,
) {
    if (voiceBusy.value) return
    // A download or playback of this note ends before it is deleted.
    if (loadingVoice.value == voice.id) {
        voiceDownloadJob.value?.cancel()
        loadingVoice.value = null
    }
    if (playback.value.id == voice.id) voicePlayback.stop()
    voiceBusy.value = true
    localError.value = null
    scope.launch {
        try {
            if (!privateNotesPanelStillOwner(owner, auth)) return@launch
            voiceStore.delete(voice.id)
            privateNotesPanelSyncVoice(auth, owner, voiceStore)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            localError.value = "Не удалось удалить запись"
        } finally {
            voiceBusy.value = false
        }
    }
}

/**
 * Plays or pauses one voice note. A loaded note toggles; otherwise its audio is fetched and played
 * only if the voice scope, owner and screen are still the ones the tap was made in.
 */
internal fun privateNotesPanelToggleVoice(
    voicePlayback: VoicePlaybackController,
    onVoicePlaybackStart: () -> Unit,
    voiceScope: String,
    auth: CloudCredentials,
    scope: CoroutineScope,
    voiceBusy: MutableState<Boolean>,
    playback: State<VoicePlaybackState>,
    voiceDownloadJob: MutableState<Job?>,
    loadingVoice: MutableState<String?>,
    localError: MutableState<String?>,
    voiceStore: VoiceNotesStore,
    canStartVoicePlayback: () -> Boolean,
    lifecycle: Lifecycle,
    currentVoiceScope: State<String>,
    owner: PrivateNotesOwner?,
    voice: VoiceNote,
) {
    if (voiceBusy.value) return
    val current = playback.value
    if (current.id == voice.id && !current.loading && current.error.isEmpty()) {
        if (current.playing || canStartVoicePlayback()) voicePlayback.toggle()
        return
    }
    // A second tap while this note loads cancels the download.
    if (loadingVoice.value == voice.id) {
        voiceDownloadJob.value?.cancel()
        loadingVoice.value = null
        return
    }
    if (!canStartVoicePlayback()) return
    voiceDownloadJob.value?.cancel()
    voicePlayback.stop()
    loadingVoice.value = voice.id
    localError.value = null
    voiceDownloadJob.value = scope.launch {
        try {
            val file = VoiceNotes.ensureAudio(voiceStore, voice, auth)
            if (currentVoiceScope.value != voiceScope ||
                !privateNotesPanelStillOwner(owner, auth) ||
                !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) ||
                !canStartVoicePlayback()
            ) return@launch
            onVoicePlaybackStart()
            voicePlayback.play(voice.id, file)
        } catch (e: CancellationException) {
            throw e
        } catch (_: VoiceNotesAuthRequired) {
            localError.value = "Войдите в аккаунт сервера"
        } catch (e: Exception) {
            localError.value = e.message ?: "Не удалось загрузить запись"
        } finally {
            if (loadingVoice.value == voice.id) loadingVoice.value = null
        }
    }
}
