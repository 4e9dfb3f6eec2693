package ru.velvolor.youtubeblack

import android.net.Uri
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Row content of the private notes list: shows either a text note or a voice note.
class PrivateNoteItemContent(
    private val items: List<PrivateComment>,
    private val voiceDownloadJobDelegate: MutableState<Job?>,
    private val loadingVoiceDelegate: MutableState<String?>,
    private val voicePlayback: VoicePlaybackController,
    private val feedback: UiHaptics,
    private val onSeek: (Long) -> Unit,
    private val editingDelegate: MutableState<String?>,
    private val draftDelegate: MutableState<String>,
    private val attachedDelegate: MutableState<Uri?>,
    private val writingDelegate: MutableState<Boolean>,
    private val localErrorDelegate: MutableState<String?>,
    private val coroutineScope: CoroutineScope,
    private val owner: PrivateNotesOwner,
    private val auth: CloudCredentials,
    private val voiceStore: VoiceNotesStore,
    private val store: PrivateNotesStore,
    private val voiceBusyDelegate: MutableState<Boolean>,
    private val playbackDelegate: State<PlaybackState>,
    private val onVoicePlaybackStart: () -> Unit,
    private val voiceScope: String?,
    private val currentVoiceScopeDelegate: State<String?>,
    private val canStartVoicePlayback: () -> Boolean,
    private val lifecycle: Lifecycle,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    /**
     * Runs for each row of the lazy list; `it` is the row index and must be a valid index into
     * `items`.
     */
    override fun invoke(
        item: LazyItemScope,
        it: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Mark which of the scope and index arguments have changed since the last composition.
        var dirty = changed
        // The low bit pairs of `changed` say whether the caller already knows if the scope
        // changed. If not, ask the composer: 0x4 means changed, 0x2 means the same.
        if ((changed and 0x6) == 0) dirty = dirty or if (composer.changed(item)) 0x4 else 0x2
        // The same check for the index argument, in the next bit pair: 0x20 means changed, 0x10
        // means the same.
        if ((changed and 0x30) == 0) dirty = dirty or if (composer.changed(it)) 0x20 else 0x10
        // When no argument changed and the composer allows skipping, the row keeps its previous
        // output and nothing below runs.
        if (!composer.shouldExecute((dirty and 0x93) != 0x92, dirty and 1)) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
        }
        // Throws if the index is past the end, so `items` must be the same list the lazy list was
        // built from.
        val comment = items[it]
        // The text and voice branches use different group keys. A row that switches kind gets
        // fresh remembered values instead of reusing lambdas made for the other kind.
        composer.startReplaceGroup(1003802656)
        sourceInformation(composer, "CN(comment):PrivateNotesUi.kt#mfcpkb")
        val text = comment.text
        // Text wins: a comment with both text and voice is shown only as a text note.
        if (text != null) {
            composer.startReplaceGroup(1003830772)
            sourceInformation(composer, "307@18298L174,311@18503L134,313@18650L159,316@18820L24,307@18267L600")
            sourceInformationMarkerStart(composer, 309477408, "CC(remember):PrivateNotesUi.kt#9igjgp")
            // Each action is remembered and rebuilt only when something it captures changes. A
            // stable instance lets the child skip recomposition. Remembered slots are read by
            // position, so these blocks must keep the same order on every pass.
            val seekChanged = composer.changed(voiceDownloadJobDelegate) or
                composer.changed(loadingVoiceDelegate) or
                composer.changedInstance(voicePlayback) or
                composer.changedInstance(feedback) or
                composer.changed(onSeek)
            var rememberedSeek = composer.rememberedValue()
            if (seekChanged || rememberedSeek === Composer.Empty) {
                val value = privateNoteSeekAction(
                    voicePlayback = voicePlayback,
                    feedback = feedback,
                    onSeek = onSeek,
                    voiceDownloadJobDelegate = voiceDownloadJobDelegate,
                    loadingVoiceDelegate = loadingVoiceDelegate,
                )
                composer.updateRememberedValue(value)
                rememberedSeek = value
            }
            val onNoteSeek = rememberedSeek as (Long) -> Unit
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, 309483928, "CC(remember):PrivateNotesUi.kt#9igjgp")
            val editChanged = composer.changedInstance(feedback) or
                composer.changed(editingDelegate) or
                // The edit action captures this note, so a different note must rebuild it.
                composer.changed(text) or
                composer.changed(draftDelegate) or
                composer.changed(attachedDelegate)
            var rememberedEdit = composer.rememberedValue()
            if (editChanged || rememberedEdit === Composer.Empty) {
                val value = privateNoteEditAction(
                    feedback = feedback,
                    note = text,
                    editingDelegate = editingDelegate,
                    draftDelegate = draftDelegate,
                    attachedDelegate = attachedDelegate,
                )
                composer.updateRememberedValue(value)
                rememberedEdit = value
            }
            val onEdit = rememberedEdit as () -> Unit
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, 309488657, "CC(remember):PrivateNotesUi.kt#9igjgp")
            val saveChanged = composer.changedInstance(feedback) or
                composer.changed(writingDelegate) or
                composer.changed(localErrorDelegate) or
                composer.changedInstance(coroutineScope) or
                composer.changed(owner) or
                composer.changed(auth) or
                composer.changed(draftDelegate) or
                composer.changed(editingDelegate) or
                composer.changed(attachedDelegate) or
                composer.changedInstance(voiceStore) or
                composer.changedInstance(store) or
                composer.changed(text)
            var rememberedSave = composer.rememberedValue()
            if (saveChanged || rememberedSave === Composer.Empty) {
                val value = privateNoteSaveAction(
                    feedback = feedback,
                    note = text,
                    store = store,
                    editingDelegate = editingDelegate,
                    coroutineScope = coroutineScope,
                    writingDelegate = writingDelegate,
                    localErrorDelegate = localErrorDelegate,
                    owner = owner,
                    auth = auth,
                    draftDelegate = draftDelegate,
                    attachedDelegate = attachedDelegate,
                    voiceStore = voiceStore,
                )
                composer.updateRememberedValue(value)
                rememberedSave = value
            }
            val onSave = rememberedSave as () -> Unit
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, 309493962, "CC(remember):PrivateNotesUi.kt#9igjgp")
            // Cancel only captures `feedback`, so it is the only key.
            val cancelChanged = composer.changedInstance(feedback)
            var rememberedCancel = composer.rememberedValue()
            if (cancelChanged || rememberedCancel === Composer.Empty) {
                val value = {
                    feedback.click()
                    Unit
                }
                composer.updateRememberedValue(value)
                rememberedCancel = value
            }
            val onCancel = rememberedCancel as () -> Unit
            sourceInformationMarkerEnd(composer)
            // Edit and save controls are enabled only while no voice operation is busy.
            PrivateNoteItem(
                text,
                onNoteSeek,
                onEdit,
                onSave,
                onCancel,
                !isVoiceBusy(voiceBusyDelegate),
                composer,
                0x0,
                0x0,
            )
            composer.endReplaceGroup()
        } else {
            composer.startReplaceGroup(1004489770)
            sourceInformation(composer, "")
            val voice = comment.voice
            // A comment with neither text nor voice renders nothing. The empty group still keeps
            // the slot structure consistent.
            if (voice == null) {
                composer.startReplaceGroup(1004489769)
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(1004489770)
                sourceInformation(composer, "*322@19346L22,323@19403L53,324@19495L85,325@19617L22,319@18999L759")
                // True only for the row whose voice is the one the player currently holds. Every
                // other row shows not playing, position 0 and no error.
                val playingDelegate = currentPlayback(playbackDelegate).id == voice.id
                val voiceId = voice.id
                val positionMs = voice.positionMs
                val durationMs = voice.durationMs
                val playing = playingDelegate && currentPlayback(playbackDelegate).playing
                val playerPositionMs = if (playingDelegate) currentPlayback(playbackDelegate).positionMs else 0L
                // The row shows loading while this voice is being fetched, whether or not it is
                // the player's item. Otherwise it shows loading only when it is the player's item
                // and the player reports loading.
                val isVoiceLoading = if (loadingVoiceId(loadingVoiceDelegate) != voice.id) {
                    playingDelegate && currentPlayback(playbackDelegate).loading
                } else {
                    true
                }
                val transcriptionError = if (playingDelegate) {
                    currentPlayback(playbackDelegate).error
                } else {
                    ""
                }
                val enabled = !isVoiceBusy(voiceBusyDelegate)
                // Open is allowed only for the player's current item, and only after it has
                // finished loading.
                val openEnabled = playingDelegate && !currentPlayback(playbackDelegate).loading
                val allowVoiceOpen = !isVoiceBusy(voiceBusyDelegate)
                sourceInformationMarkerStart(composer, -2031348597, "CC(remember):PrivateNotesUi.kt#9igjgp")
                // The primary action captures the voice and all playback, download and account
                // state. Any change to these rebuilds it, so a tap never acts on stale credentials
                // or scope.
                val playChanged = composer.changed(voiceBusyDelegate) or
                    composer.changed(playbackDelegate) or
                    composer.changedInstance(voicePlayback) or
                    composer.changed(voiceDownloadJobDelegate) or
                    composer.changed(onVoicePlaybackStart) or
                    composer.changed(loadingVoiceDelegate) or
                    composer.changed(localErrorDelegate) or
                    composer.changed(voiceScope) or
                    composer.changed(auth) or
                    composer.changedInstance(coroutineScope) or
                    composer.changedInstance(voiceStore) or
                    composer.changed(currentVoiceScopeDelegate) or
                    composer.changed(canStartVoicePlayback) or
                    composer.changed(owner) or
                    composer.changedInstance(lifecycle) or
                    composer.changed(voice)
                var rememberedPlayPause = composer.rememberedValue()
                if (playChanged || rememberedPlayPause === Composer.Empty) {
                    val value = voiceNotePrimaryAction(
                        voice = voice,
                        voicePlayback = voicePlayback,
                        onVoicePlaybackStart = onVoicePlaybackStart,
                        voiceScope = voiceScope,
                        auth = auth,
                        coroutineScope = coroutineScope,
                        voiceBusyDelegate = voiceBusyDelegate,
                        playbackDelegate = playbackDelegate,
                        voiceDownloadJobDelegate = voiceDownloadJobDelegate,
                        loadingVoiceDelegate = loadingVoiceDelegate,
                        localErrorDelegate = localErrorDelegate,
                        voiceStore = voiceStore,
                        canStartVoicePlayback = canStartVoicePlayback,
                        lifecycle = lifecycle,
                        currentVoiceScopeDelegate = currentVoiceScopeDelegate,
                        owner = owner,
                    )
                    composer.updateRememberedValue(value)
                    rememberedPlayPause = value
                }
                val onPlayPause = rememberedPlayPause as () -> Unit
                sourceInformationMarkerEnd(composer)
                sourceInformationMarkerStart(composer, -2031346742, "CC(remember):PrivateNotesUi.kt#9igjgp")
                // Keyed on the computed boolean, so the toggle is rebuilt when this row becomes or
                // stops being the current playback item.
                val toggleChanged = composer.changed(playingDelegate) or
                    composer.changed(voiceBusyDelegate) or
                    composer.changedInstance(voicePlayback)
                var rememberedToggle = composer.rememberedValue()
                if (toggleChanged || rememberedToggle === Composer.Empty) {
                    val value = voiceNoteToggleAction(
                        playingDelegate = playingDelegate,
                        voicePlayback = voicePlayback,
                        voiceBusyDelegate = voiceBusyDelegate,
                    )
                    composer.updateRememberedValue(value)
                    rememberedToggle = value
                }
                val onToggleRaiseOnStart = rememberedToggle as (Boolean) -> Unit
                sourceInformationMarkerEnd(composer)
                sourceInformationMarkerStart(composer, -2031343766, "CC(remember):PrivateNotesUi.kt#9igjgp")
                // Unlike the text-note seek, this one takes no haptic feedback, so `feedback` is
                // not a key.
                val voiceSeekChanged = composer.changed(voiceDownloadJobDelegate) or
                    composer.changed(loadingVoiceDelegate) or
                    composer.changedInstance(voicePlayback) or
                    composer.changed(onSeek)
                var rememberedVoiceSeek = composer.rememberedValue()
                if (voiceSeekChanged || rememberedVoiceSeek === Composer.Empty) {
                    val value = voiceNoteSeekAction(
                        voicePlayback = voicePlayback,
                        onSeek = onSeek,
                        voiceDownloadJobDelegate = voiceDownloadJobDelegate,
                        loadingVoiceDelegate = loadingVoiceDelegate,
                    )
                    composer.updateRememberedValue(value)
                    rememberedVoiceSeek = value
                }
                val onVoiceSeek = rememberedVoiceSeek as (Long) -> Unit
                sourceInformationMarkerEnd(composer)
                sourceInformationMarkerStart(composer, -2031339925, "CC(remember):PrivateNotesUi.kt#9igjgp")
                // The secondary action captures the voice, so a different voice in this row gets a
                // new action.
                val secondaryChanged = composer.changed(voiceBusyDelegate) or
                    composer.changed(loadingVoiceDelegate) or
                    composer.changed(voiceDownloadJobDelegate) or
                    composer.changed(playbackDelegate) or
                    composer.changedInstance(voicePlayback) or
                    composer.changedInstance(coroutineScope) or
                    composer.changed(owner) or
                    composer.changed(auth) or
                    composer.changedInstance(voiceStore) or
                    composer.changed(localErrorDelegate) or
                    composer.changed(voice)
                var rememberedSecondary = composer.rememberedValue()
                if (secondaryChanged || rememberedSecondary === Composer.Empty) {
                    val value = voiceNoteSecondaryAction(
                        voice = voice,
                        voicePlayback = voicePlayback,
                        coroutineScope = coroutineScope,
                        voiceBusyDelegate = voiceBusyDelegate,
                        loadingVoiceDelegate = loadingVoiceDelegate,
                        voiceDownloadJobDelegate = voiceDownloadJobDelegate,
                        playbackDelegate = playbackDelegate,
                        voiceStore = voiceStore,
                        owner = owner,
                        auth = auth,
                        localErrorDelegate = localErrorDelegate,
                    )
                    composer.updateRememberedValue(value)
                    rememberedSecondary = value
                }
                val onSecondaryAction = rememberedSecondary as () -> Unit
                sourceInformationMarkerEnd(composer)
                VoiceNoteItem(
                    voiceId,
                    positionMs,
                    durationMs,
                    playing,
                    playerPositionMs,
                    isVoiceLoading,
                    transcriptionError,
                    onPlayPause,
                    onToggleRaiseOnStart,
                    onVoiceSeek,
                    onSecondaryAction,
                    null,
                    allowVoiceOpen,
                    enabled,
                    openEnabled,
                    composer,
                    0x0,
                    0x0,
                    0x800,
                )
                composer.endReplaceGroup()
            }
            composer.endReplaceGroup()
        }
        // Closes the group opened before the text/voice split.
        composer.endReplaceGroup()
        // Matches the trace start above, which runs only while tracing is in progress.
        if (isTraceInProgress()) traceEventEnd()
    }
}
