package ru.velvolor.youtubeblack

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Row content of the private notes list: shows either a text note or a voice note.
// Text wins: a comment with both text and voice is shown only as a text note; a comment with
// neither renders nothing. Each action is remembered and rebuilt only when something it captures
// changes.
@Composable
internal fun PrivateNoteItemContent(
    comment: PrivateComment,
    voiceDownloadJob: MutableState<Job?>,
    loadingVoice: MutableState<String?>,
    voicePlayback: VoicePlaybackController,
    feedback: UiHaptics,
    onSeek: (Long) -> Unit,
    editing: MutableState<String?>,
    draft: MutableState<String>,
    attached: MutableState<Long?>,
    writing: MutableState<Boolean>,
    localError: MutableState<String?>,
    coroutineScope: CoroutineScope,
    owner: PrivateNotesOwner,
    auth: CloudCredentials?,
    voiceStore: VoiceNotesStore,
    store: PrivateNotesStore,
    voiceBusy: MutableState<Boolean>,
    playback: State<VoicePlaybackState>,
    onVoicePlaybackStart: () -> Unit,
    voiceScope: String,
    currentVoiceScope: State<String>,
    canStartVoicePlayback: () -> Boolean,
    lifecycle: Lifecycle,
) {
    val text = comment.text
    if (text != null) {
        val onNoteSeek = remember(voiceDownloadJob, loadingVoice, voicePlayback, feedback, onSeek) {
            PrivateNotesSeekAction(voicePlayback, feedback, onSeek, voiceDownloadJob, loadingVoice)
        }
        // The edit action captures this note, so a different note rebuilds it.
        val onEdit = remember(feedback, editing, text, draft, attached) {
            PrivateNoteEditAction(feedback, text, editing, draft, attached)
        }
        val onDelete = remember(
            feedback, writing, localError, coroutineScope, owner, auth, draft, editing, attached,
            voiceStore, store, text,
        ) {
            PrivateNoteDeleteClickAction(
                feedback, text, store, editing, coroutineScope, writing, localError, owner, auth,
                draft, attached, voiceStore,
            )
        }
        val onMenu = remember(feedback) { PrivateNoteMarkAction(feedback) }
        // Edit and delete are enabled only while no voice operation is busy.
        PrivateNoteItem(text, onNoteSeek, onEdit, onDelete, onMenu, !voiceBusy.value)
        return
    }
    val voice = comment.voice ?: return
    // True only for the row whose voice the player currently holds. Every other row shows not
    // playing, position 0 and no error.
    val current = playback.value.id == voice.id
    val state = playback.value
    // The row shows loading while this voice is being fetched, or while the player loads it.
    val loading = loadingVoice.value == voice.id || current && state.loading
    val onPlayPause = remember(
        voiceBusy, playback, voicePlayback, voiceDownloadJob, onVoicePlaybackStart, loadingVoice,
        localError, voiceScope, auth, coroutineScope, voiceStore, currentVoiceScope,
        canStartVoicePlayback, owner, lifecycle, voice,
    ) {
        VoiceToggleAction(
            voice, voicePlayback, onVoicePlaybackStart, voiceScope, auth, coroutineScope, voiceBusy,
            playback, voiceDownloadJob, loadingVoice, localError, voiceStore, canStartVoicePlayback,
            lifecycle, currentVoiceScope, owner,
        )
    }
    // Keyed on the computed boolean, so scrubbing is rebuilt when this row becomes or stops being
    // the current playback item.
    val onScrub = remember(current, voiceBusy, voicePlayback) {
        VoiceSeekAction(current, voicePlayback, voiceBusy)
    }
    // Unlike the text-note seek, this one gives no haptic feedback.
    val onJump = remember(voiceDownloadJob, loadingVoice, voicePlayback, onSeek) {
        VoiceSeekStopAction(voicePlayback, onSeek, voiceDownloadJob, loadingVoice)
    }
    val onDelete = remember(
        voiceBusy, loadingVoice, voiceDownloadJob, playback, voicePlayback, coroutineScope, owner,
        auth, voiceStore, localError, voice,
    ) {
        VoiceDeleteAction(
            voice, voicePlayback, coroutineScope, voiceBusy, loadingVoice, voiceDownloadJob,
            playback, voiceStore, owner, auth, localError,
        )
    }
    VoiceNoteItem(
        positionMs = voice.positionMs,
        durationMs = voice.durationMs,
        playing = current && state.playing,
        playerPositionMs = if (current) state.positionMs else 0L,
        loading = loading,
        error = if (current) state.error else "",
        onPlayPause = onPlayPause,
        onScrub = onScrub,
        onJump = onJump,
        onDelete = onDelete,
        enabled = !voiceBusy.value,
        // Scrubbing is allowed only for the player's current item, after it has loaded.
        scrubEnabled = current && !state.loading,
    )
}
