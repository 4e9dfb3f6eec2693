/*
 * Shows the private text and voice notes of one video for the signed-in account or the device,
 * with a composer, a voice recorder and account sync. PrivateNotesPanel picks the credentials and
 * media key, and a keyed PrivateNotesAccountPanel holds all state for that owner. The top-level
 * helpers do the saves, deletes, retries and voice playback, working on the same MutableState
 * holders the panel creates. Each asynchronous step checks privateNotesPanelStillOwner before it
 * writes to a store or plays a note. VoiceRecordControl owns a recording from press to stored file
 * and reports when it is busy, so timestamp seeks wait while it holds the player.
 */
package ru.velvolor.youtubeblack

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Shared steps of the private notes panel: its actions (PrivateNoteDeleteClickAction,
// PrivateNotesRetryAction, Voice*Action) forward here.

internal fun voiceDownloadJobValue(state: MutableState<Job?>): Job? = state.value

/**
 * The panel's owner still belongs to the account the action was built with: the signed-in one, or
 * the device (Guest) while no account is signed in.
 */
internal fun privateNotesPanelStillOwner(owner: PrivateNotesOwner?, auth: CloudCredentials?): Boolean =
    owner == PrivateNotes.owner(auth) && if (auth == null) CloudLibrary.credentials() == null else CloudLibrary.matches(auth)

/** Device notes stay on the device: only an account's notes are synced. */
internal fun privateNotesPanelSyncVoice(auth: CloudCredentials?, owner: PrivateNotesOwner?, voiceStore: VoiceNotesStore) {
    // Guest (null auth) never reaches VoiceNotes.requestSync. An account's sync is also skipped
    // once privateNotesPanelStillOwner returns false, so a sync for an account that is no longer
    // current is dropped.
    if (auth != null && privateNotesPanelStillOwner(owner, auth)) VoiceNotes.requestSync(voiceStore, auth)
}

/** Syncs the text notes, then queues the voice notes, while the owner is unchanged. */
internal suspend fun CoroutineScope.synchronize(
    auth: CloudCredentials?,
    owner: PrivateNotesOwner?,
    store: PrivateNotesStore,
    voiceStore: VoiceNotesStore,
) {
    // Both syncs need credentials. A null auth or a changed owner returns here without an error,
    // so a retry in that case only clears the error that was shown.
    if (auth == null || !privateNotesPanelStillOwner(owner, auth)) return
    // Text notes finish syncing before voice sync is requested. An exception here skips the voice
    // step and reaches the caller's catch blocks.
    PrivateNotes.synchronize(store, auth)
    privateNotesPanelSyncVoice(auth, owner, voiceStore)
}

/** Runs one note change; on success closes the editor when [closeEditor] and syncs. */
internal fun privateNotesPanelChange(
    scope: CoroutineScope,
    writing: MutableState<Boolean>,
    localError: MutableState<String?>,
    owner: PrivateNotesOwner?,
    auth: CloudCredentials?,
    draft: MutableState<String>,
    editing: MutableState<String?>,
    attached: MutableState<Long?>,
    store: PrivateNotesStore,
    voiceStore: VoiceNotesStore,
    change: suspend () -> Unit,
    closeEditor: Boolean,
) {
    // Blocks a second submit while one change is running. writing stays true until the finally
    // block below resets it.
    if (writing.value) return
    writing.value = true
    localError.value = null
    scope.launch {
        try {
            // Ownership is checked inside the coroutine, just before the write. A change queued
            // under one account is dropped silently if the account changed in the meantime, and
            // writing is still reset by finally.
            if (!privateNotesPanelStillOwner(owner, auth)) return@launch
            change()
            // The editor is cleared only after change() has returned. A failed save keeps the
            // draft, the edit id and the attached position, so the user can try again.
            if (closeEditor) {
                editing.value = null
                draft.value = ""
                attached.value = null
            }
            // An exception from sync lands in the same catch blocks as an exception from the
            // change itself.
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

/**
 * Retries sync from an error card. It gives selection feedback, clears the shown local error at
 * once and launches synchronize again; only a failure sets a new error.
 */
internal fun privateNotesPanelRetry(
    feedback: UiHaptics,
    scope: CoroutineScope,
    store: PrivateNotesStore,
    voiceStore: VoiceNotesStore,
    localError: MutableState<String?>,
    auth: CloudCredentials?,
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

/**
 * Deletes one voice note. voiceBusy blocks a second delete and makes privateNotesPanelToggleVoice
 * ignore taps until this delete settles.
 */
internal fun privateNotesPanelDeleteVoice(
    voicePlayback: VoicePlaybackController,
    scope: CoroutineScope,
    voiceBusy: MutableState<Boolean>,
    loadingVoice: MutableState<String?>,
    voiceDownloadJob: MutableState<Job?>,
    playback: State<VoicePlaybackState>,
    voiceStore: VoiceNotesStore,
    owner: PrivateNotesOwner?,
    auth: CloudCredentials?,
    localError: MutableState<String?>,
    voice: VoiceNote,
) {
    if (voiceBusy.value) return
    // A download or playback of this note ends before it is deleted.
    if (loadingVoice.value == voice.id) {
        // The loading marker is cleared here right away, so the state no longer names this note
        // even before the cancelled job finishes.
        voiceDownloadJob.value?.cancel()
        loadingVoice.value = null
    }
    // Only the player for this note is stopped; any other note that is playing keeps playing.
    if (playback.value.id == voice.id) voicePlayback.stop()
    voiceBusy.value = true
    localError.value = null
    scope.launch {
        try {
            if (!privateNotesPanelStillOwner(owner, auth)) return@launch
            // The note is deleted from the local store first; the account sync is requested only
            // after that succeeds.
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
    auth: CloudCredentials?,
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
    // Three cases, in order: a tap on the loaded note toggles it, a tap on the note being fetched
    // cancels the fetch, and any other note starts a new fetch. Example: while note A plays and
    // note B is tapped, A stops and B's audio is fetched. Every case is ignored while a delete
    // holds voiceBusy.
    if (voiceBusy.value) return
    val current = playback.value
    if (current.id == voice.id && !current.loading && current.error.isEmpty()) {
        // Pausing is always allowed. Resuming needs the panel open and the screen at least
        // STARTED, which canStartVoicePlayback checks.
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
    // Only one download runs at a time: a pending fetch of another note is cancelled and the
    // current player is stopped before this fetch starts.
    voiceDownloadJob.value?.cancel()
    voicePlayback.stop()
    // loadingVoice names the note being fetched, so a second tap or privateNotesPanelDeleteVoice
    // can find this job and cancel it.
    loadingVoice.value = voice.id
    localError.value = null
    voiceDownloadJob.value = scope.launch {
        try {
            // The fetch may take long enough for the user to switch video, account or screen, so
            // every condition is checked again after it returns.
            val file = VoiceNotes.ensureAudio(voiceStore, voice, auth)
            // voiceScope is the value captured at tap time and currentVoiceScope is the live one.
            // Any mismatch, or a closed or stopped panel, drops the file without playing it and
            // without showing an error.
            if (currentVoiceScope.value != voiceScope ||
                !privateNotesPanelStillOwner(owner, auth) ||
                !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) ||
                !canStartVoicePlayback()
            ) return@launch
            // The caller pauses the video before the note's audio starts.
            onVoicePlaybackStart()
            voicePlayback.play(voice.id, file)
        } catch (e: CancellationException) {
            throw e
        } catch (_: VoiceNotesAuthRequired) {
            localError.value = "Войдите в аккаунт сервера"
        } catch (e: Exception) {
            localError.value = e.message ?: "Не удалось загрузить запись"
        } finally {
            // A newer tap on another note may have replaced loadingVoice. The marker is cleared
            // only while it still names this note, so the newer download keeps its marker.
            if (loadingVoice.value == voice.id) loadingVoice.value = null
        }
    }
}

/**
 * Private notes of one video: text and voice notes by time, a composer that writes at the current
 * position, a hold-to-record voice button and the sync/sign-in state. A tap on a note's time seeks
 * the video; the jump callbacks bracket that seek and every voice recording so the player pauses
 * and resumes around them.
 */
@Composable
fun PrivateNotesPanel(
    videoId: String,
    getCurrentPositionMs: () -> Long,
    seekTo: (Long) -> Unit,
    modifier: Modifier = Modifier,
    onJumpAboutToChangeState: () -> Unit = {},
    onJumpSettled: (Boolean) -> Unit = {},
    onEditingChanged: (Boolean) -> Unit = {},
    onJumpPauseRequested: () -> Unit = {},
    isCompactLayout: Boolean = false,
    isPrivateNotesOpen: Boolean = true,
    isTimestampJumpPaused: () -> Boolean = { false },
) {
    // Each emission of Account.changes reads the credentials again; a null auth means no account
    // is signed in.
    val accountChange by Account.changes.collectAsState()
    val auth = remember(accountChange) { CloudLibrary.credentials() }
    // Callers pass either a raw video id or an already built notes key.
    val mediaKey = remember(videoId) {
        // A raw id fails validPrivateNotesMediaKey and is turned into a key. A value that already
        // passes is used as it is, so a key that is passed in is not wrapped again.
        if (validPrivateNotesMediaKey(videoId)) videoId else privateNotesMediaKey(videoId)
    }
    Column(modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) {
        Text("Комментарии", style = MaterialTheme.typography.titleMedium)
        // Signed out, notes are written on the device (Guest) and can later be saved to an account.
        if (auth == null) PrivateNotesCard("Войдите в аккаунт сервера, чтобы писать комментарии")
        // A new account or video starts a fresh panel, so no state leaks across owners.
        key(auth, mediaKey) {
            // All state below, from the stores to the composer and the recorder, lives inside this
            // key. A sign-in or a new video disposes the old panel, and its DisposableEffects
            // close the player.
            PrivateNotesAccountPanel(
                auth, mediaKey, getCurrentPositionMs, seekTo, onJumpAboutToChangeState, onJumpSettled,
                onEditingChanged, onJumpPauseRequested, isCompactLayout, isPrivateNotesOpen,
                isTimestampJumpPaused,
            )
        }
    }
}

/**
 * Holds all state for one owner and one media key. From top to bottom it lays out the sync row,
 * the notice cards, the guest import offer, the note list, the composer and the record control.
 * The same MutableState instances are passed to the top-level helpers and to every list row, and
 * all of them read and write those instances.
 */
@Composable
private fun PrivateNotesAccountPanel(
    auth: CloudCredentials?,
    mediaKey: String,
    getCurrentPositionMs: () -> Long,
    seekTo: (Long) -> Unit,
    onJumpAboutToChangeState: () -> Unit,
    onJumpSettled: (Boolean) -> Unit,
    onEditingChanged: (Boolean) -> Unit,
    onJumpPauseRequested: () -> Unit,
    isCompactLayout: Boolean,
    isPrivateNotesOpen: Boolean,
    isTimestampJumpPaused: () -> Boolean,
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val feedback = rememberUiHaptics()
    val scope = rememberCoroutineScope()
    // The owner follows auth, and both stores follow the owner. The guest stores are opened
    // whatever the auth is, because they feed the import offer.
    val owner = remember(auth) { PrivateNotes.owner(auth) }
    val store = remember(owner) { PrivateNotes.store(context, owner) }
    val voiceStore = remember(owner) { VoiceNotes.store(context, owner) }
    val guestStore = remember { PrivateNotes.store(context, PrivateNotesOwner.Guest) }
    val guestVoiceStore = remember { VoiceNotes.store(context, PrivateNotesOwner.Guest) }
    val snapshot by store.state.collectAsState()
    val voiceSnapshot by voiceStore.state.collectAsState()
    val sync by store.syncState.collectAsState()
    val voiceSync by voiceStore.syncState.collectAsState()
    val guest by guestStore.state.collectAsState()
    val guestVoice by guestVoiceStore.state.collectAsState()

    // The composer holds three states: the draft text, the id of the note being edited (null for a
    // new note) and the video position the note will carry.
    val composer = remember { PrivateNotesComposerState() }
    val draft = composer.text
    val editing = composer.editingId
    val attached = composer.position
    val writing = remember { mutableStateOf(false) }
    val localError = remember { mutableStateOf<String?>(null) }
    val voiceBusy = remember { mutableStateOf(false) }
    val recording = remember { mutableStateOf(false) }
    val loadingVoice = remember { mutableStateOf<String?>(null) }
    val voiceDownloadJob = remember { mutableStateOf<Job?>(null) }
    // deviceOnly starts true so the import offer can show. It is passed on to importGuestData.
    val deviceOnly = remember { mutableStateOf(true) }
    val focused = remember { mutableStateOf(false) }
    var confirmImport by remember { mutableStateOf(false) }

    // These callbacks are read through updated state because the lambdas below are remembered once
    // and would otherwise keep the first callbacks they were given.
    val latestPause = rememberUpdatedState(onJumpPauseRequested)
    val latestEditing = rememberUpdatedState(onEditingChanged)
    val open = rememberUpdatedState(isPrivateNotesOpen)
    // A voice note playing over the video pauses the video and the music.
    val onVoicePlaybackStart = remember { { latestPause.value() } }
    // The controller is created once per panel with this composition's scope. The DisposableEffect
    // below closes it when the panel leaves composition.
    val voicePlayback = remember { VoicePlaybackController(context, scope, onVoicePlaybackStart) }
    val playback = voicePlayback.state.collectAsState()
    // The scope joins the owner key and the media key with a newline. Async work compares its
    // captured copy with currentVoiceScope to learn whether the panel still shows the same owner
    // and video.
    val voiceScope = "${owner.key}\n$mediaKey"
    val currentVoiceScope = rememberUpdatedState(voiceScope)
    // open is read live, so this remembered lambda reflects the current open flag without being
    // rebuilt.
    val canStartVoicePlayback = remember(lifecycle) {
        { open.value && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) }
    }

    DisposableEffect(voicePlayback) { onDispose { voicePlayback.close() } }
    // ON_STOP pauses playback instead of stopping it. The effect's result is built from the
    // lifecycle, the observer and the download job, and it is disposed when the lifecycle changes
    // or the panel leaves composition.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) voicePlayback.pause()
        }
        lifecycle.addObserver(observer)
        PrivateNotesDisposable(lifecycle, observer, voiceDownloadJob)
    }
    // The panel's own stores load first. A failure there shows the open error and skips sync. The
    // guest loads are wrapped in runCatching, so their failures never reach that catch.
    LaunchedEffect(store, voiceStore) {
        try {
            store.load()
            voiceStore.load()
            // Device notes only feed the import card; an unreadable guest store does not block sync.
            runCatching { guestStore.load() }
            runCatching { guestVoiceStore.load() }
            changePrivateNotesSync(auth, owner, store, voiceStore)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            localError.value = "Не удалось открыть комментарии"
        }
    }
    // A closed panel stops any voice note it was playing or loading.
    LaunchedEffect(isPrivateNotesOpen) {
        // Reopening the panel starts nothing again; a note that was stopped has to be tapped
        // again.
        if (!isPrivateNotesOpen) {
            voiceDownloadJob.value?.cancel()
            loadingVoice.value = null
            voicePlayback.stop()
        }
    }
    // The caller counts the user as editing while the field has focus or while an existing note is
    // open for change.
    val editingNow = focused.value || editing.value != null
    LaunchedEffect(editingNow) { latestEditing.value(editingNow) }
    // When the panel leaves composition, the caller is told that editing ended, because the
    // LaunchedEffect above cannot report after disposal.
    DisposableEffect(Unit) { onDispose { latestEditing.value(false) } }

    val latestJump = rememberUpdatedState(Triple(onJumpAboutToChangeState, seekTo, onJumpSettled))
    val latestPaused = rememberUpdatedState(isTimestampJumpPaused)
    // A jump brackets the seek with the jump callbacks; a video the user had paused stays paused.
    // While a recording holds the player, jumps wait.
    val onSeek: (Long) -> Unit = remember {
        { position ->
            if (!recording.value) {
                // All three callbacks come from one snapshot. Example: if the user paused the
                // video, paused is true and settle(false) follows a successful seek, so the video
                // stays paused. If seek throws, landed stays false, settle(false) runs and the
                // exception goes on to the caller. Because settle runs in finally, every begin is
                // matched by a settle.
                val (begin, seek, settle) = latestJump.value
                val paused = latestPaused.value()
                begin()
                var landed = false
                try {
                    seek(position)
                    landed = true
                } finally {
                    settle(landed && !paused)
                }
            }
        }
    }

    // Text and voice notes of this media key are merged, then sorted by position and then by
    // creation time. A text note without a position sorts last through Long.MAX_VALUE. Example: a
    // voice note at 3000, a text note at 5000 and a text note with no position are listed in that
    // order. Each PrivateComment is built with exactly one of text or voice, which is what keeps
    // the voice!! in the comparator from failing.
    val comments = remember(snapshot, voiceSnapshot, mediaKey) {
        (snapshot.notes.filter { it.mediaKey == mediaKey && !it.deleted }.map { PrivateComment(text = it) } +
            voiceSnapshot.notes.filter { it.mediaKey == mediaKey && !it.deleted }.map { PrivateComment(voice = it) })
            .sortedWith(
                compareBy<PrivateComment>(
                    { it.text?.let { note -> note.positionMs ?: Long.MAX_VALUE } ?: it.voice!!.positionMs },
                    { it.createdAt },
                ),
            )
    }

    // Sync and sign-in state.
    val syncBusy = sync.busy || voiceSync.busy
    val needsLogin = sync.needsLogin || voiceSync.needsLogin
    // Only the first non-empty error is shown, in this order: the local error, text sync, voice
    // sync, then the store snapshot. An empty result shows no card.
    val error = localError.value ?: sync.error.ifEmpty { voiceSync.error }.ifEmpty { snapshot.error }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        ComposableSingletons.PrivateNotesUiKt.accountLabel()
        if (syncBusy) CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 1.5.dp)
    }
    val retry = remember(feedback, scope, store, voiceStore, localError, auth, owner) {
        PrivateNotesRetryAction(feedback, scope, store, voiceStore, localError, auth, owner)
    }
    when {
        // A needed sign-in is shown before any error. The storage-limit message gets a hint to
        // delete notes and no retry button; any other error gets a retry button.
        needsLogin -> PrivateNotesCard("Войдите в аккаунт сервера", action = retry)
        error == "Достигнут лимит комментариев на устройстве" ->
            PrivateNotesCard("$error. Удалите ненужные комментарии, чтобы добавить новые")
        error.isNotEmpty() -> PrivateNotesCard(error, action = retry)
    }

    // Notes written on this device before sign-in can be moved into the account.
    val guestText = guest.notes.filter { it.mediaKey == mediaKey && !it.deleted && it.id !in snapshot.imports }
    val guestVoiceNotes =
        guestVoice.notes.filter { it.mediaKey == mediaKey && !it.deleted && it.id !in voiceSnapshot.imports }
    // The offer shows only when an account is signed in, deviceOnly is still true and this video
    // has at least one guest note that is not yet imported.
    if (auth != null && deviceOnly.value && (guestText.isNotEmpty() || guestVoiceNotes.isNotEmpty())) {
        Row(
            Modifier.fillMaxWidth().padding(vertical = 4.dp).pencilOutline().padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.weight(1f)) { ComposableSingletons.PrivateNotesUiKt.deviceLabel() }
            TextButton(onClick = { confirmImport = true }, content = ComposableSingletons.PrivateNotesUiKt.saveToAccountButtonContent)
        }
    }
    if (confirmImport) {
        AlertDialog(
            onDismissRequest = { confirmImport = false },
            title = ComposableSingletons.PrivateNotesUiKt.saveToAccountDialogTitle,
            text = { Text("Комментарии этого видео с устройства будут добавлены в аккаунт") },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmImport = false
                        val target = PrivateNotesImport(auth!!, guestText, guestVoiceNotes)
                        scope.launch {
                            // The lists are captured when Save is pressed, so notes written
                            // afterwards are not part of this import. auth is non-null here
                            // because the offer that opens this dialog shows only when an account
                            // is signed in.
                            importGuestData(auth, store, target, voiceStore, guestVoiceStore, deviceOnly, localError)
                        }
                    },
                    content = ComposableSingletons.PrivateNotesUiKt.saveButtonContent,
                )
            },
            dismissButton = {
                TextButton(onClick = { confirmImport = false }, content = ComposableSingletons.PrivateNotesUiKt.cancelButtonContent)
            },
        )
    }

    // The list height is capped at 280dp in the compact layout and 480dp otherwise. Items are
    // keyed by comment key, so rows keep their state when the list is reordered.
    LazyColumn(Modifier.fillMaxWidth().heightIn(max = if (isCompactLayout) 280.dp else 480.dp)) {
        items(comments, key = { it.key }) { comment ->
            PrivateNoteItemContent(
                comment, voiceDownloadJob, loadingVoice, voicePlayback, feedback, onSeek, editing, draft,
                attached, writing, localError, scope, owner, auth, voiceStore, store, voiceBusy, playback,
                onVoicePlaybackStart, voiceScope, currentVoiceScope, canStartVoicePlayback, lifecycle,
            )
        }
    }
    // The empty hint waits until the text store has loaded, so it does not flash before the notes
    // arrive.
    if (snapshot.loaded && comments.isEmpty()) {
        Text(
            "Здесь будут ваши комментарии к видео",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    // Composer: a new note takes the video position from when writing starts.
    attached.value?.let { position ->
        Text(
            (if (editing.value != null) "Изменение · " else "") + commentVideoTimeInput(position),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    // The position is the attached one if set. Otherwise a new note takes the current position
    // clamped to 0..PRIVATE_NOTE_MAX_POSITION, so -40 becomes 0. An edit without an attached
    // position passes null. A blank draft does nothing.
    val save: () -> Unit = {
        val id = editing.value
        val text = draft.value
        val time = attached.value
            ?: if (id == null) getCurrentPositionMs().coerceIn(0L, PRIVATE_NOTE_MAX_POSITION) else null
        if (text.isNotBlank()) {
            feedback.confirm()
            privateNotesPanelChange(
                scope, writing, localError, owner, auth, draft, editing, attached, store, voiceStore,
                { saveNote(id, store, mediaKey, text, time) }, true,
            )
        }
    }
    Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        if (!recording.value) {
            OutlinedTextField(
                value = draft.value,
                onValueChange = { value ->
                    if (privateNoteTextLength(value) <= PRIVATE_NOTE_MAX_LENGTH) {
                        // The first character of a new note pins its position, so later typing
                        // does not move it. Clearing the draft releases the position, and the next
                        // character pins it again. Edits keep their position. An edit that would
                        // pass PRIVATE_NOTE_MAX_LENGTH is dropped whole and the old text stays.
                        if (editing.value == null && attached.value == null && value.isNotEmpty()) {
                            attached.value = getCurrentPositionMs().coerceIn(0L, PRIVATE_NOTE_MAX_POSITION)
                        }
                        if (editing.value == null && value.isEmpty()) attached.value = null
                        draft.value = value
                    }
                },
                modifier = Modifier.weight(1f).onFocusChanged { focused.value = it.isFocused },
                enabled = !writing.value,
                placeholder = ComposableSingletons.PrivateNotesUiKt.writePlaceholder,
                trailingIcon = if (editing.value != null) {
                    {
                        // Cancel drops the edit without saving and returns the composer to an
                        // empty new note.
                        IconButton(
                            onClick = {
                                feedback.selection()
                                editing.value = null
                                draft.value = ""
                                attached.value = null
                            },
                            content = ComposableSingletons.PrivateNotesUiKt.cancelEditIcon,
                        )
                    }
                } else null,
                maxLines = 4,
            )
        }
        // The send button shows for non-blank text. Otherwise the record control shows, but only
        // for a new note, so editing with an empty draft shows neither button.
        if (draft.value.isNotBlank() && !recording.value) {
            IconButton(onClick = save, enabled = !writing.value, content = ComposableSingletons.PrivateNotesUiKt.saveCommentIcon)
        } else if (editing.value == null) {
            // Remembered on its inputs, so the control keeps the same save action while the owner,
            // the store and the video stay the same.
            val saveRecording = remember(voiceScope, voiceStore, mediaKey, owner, auth) {
                VoiceRecordingSaveAction(voiceScope, voiceStore, mediaKey, currentVoiceScope, owner, auth)
            }
            // The control's busy state flows back into recording. That hides the text field,
            // widens the control and makes onSeek ignore jumps. beforeStart ends any voice note
            // playback or download before recording starts.
            VoiceRecordControl(
                voiceScope = voiceScope,
                save = saveRecording,
                getCurrentPositionMs = getCurrentPositionMs,
                onJumpAboutToChangeState = onJumpAboutToChangeState,
                onJumpSettled = onJumpSettled,
                onBusyChanged = { busy -> recording.value = busy },
                beforeStart = {
                    voiceDownloadJob.value?.cancel()
                    loadingVoice.value = null
                    voicePlayback.stop()
                },
                modifier = if (recording.value) Modifier.weight(1f) else Modifier,
            )
        }
    }
}

/** A pencil-outlined notice with an optional retry button. */
@Composable
private fun PrivateNotesCard(message: String, action: (() -> Unit)? = null) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp).pencilOutline().padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Symbol(Glyph.Info, modifier = Modifier.size(18.dp))
        Text(message, Modifier.weight(1f).padding(horizontal = 8.dp), style = MaterialTheme.typography.bodySmall)
        if (action != null) TextButton(onClick = action, content = ComposableSingletons.PrivateNotesUiKt.retryButtonContent)
    }
}

/**
 * The hold-to-record button. Holding records, releasing saves, a drag left cancels and a drag up
 * locks the recording so it goes on hands-free until the next tap. A recording is kept in
 * VoiceCaptureRecovery until the store has it, so a failed save can be repeated or deleted.
 */
@Composable
private fun VoiceRecordControl(
    voiceScope: String,
    save: suspend (File, Long, Long) -> Unit,
    getCurrentPositionMs: () -> Long,
    onJumpAboutToChangeState: () -> Unit,
    onJumpSettled: (Boolean) -> Unit,
    onBusyChanged: (Boolean) -> Unit,
    beforeStart: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val density = LocalDensity.current
    val feedback = rememberUiHaptics()
    val scope = rememberCoroutineScope()
    // Recovery is tied to voiceScope, so unsaved captures belong to one owner and one video, and a
    // new scope gets a new recovery.
    val recovery = remember(voiceScope) { VoiceCaptureRecovery(context, voiceScope) }
    val attemptState = remember { mutableStateOf<VoiceCaptureAttempt?>(null) }
    val lockedState = remember { mutableStateOf(false) }
    val lockProgress = remember { mutableFloatStateOf(0f) }
    // savingAttempt marks a capture that is being stored, and pending marks a capture that failed
    // to store. Either one, like a live attempt, blocks a new start.
    val savingAttempt = remember { mutableStateOf<VoiceCaptureAttempt?>(null) }
    val saveJob = remember { mutableStateOf<Job?>(null) }
    val pending = remember { mutableStateOf<CapturedVoiceFile?>(null) }
    val error = remember { mutableStateOf("") }
    // store() reads this flag to pass false to end.finish once the control has been disposed. It
    // is handed to RecordControlDisposer.
    val disposed = remember { mutableStateOf(false) }
    val denied = remember { mutableStateOf(false) }
    val elapsed = remember { mutableLongStateOf(0L) }
    val latestBusy = rememberUpdatedState(onBusyChanged)
    val latestSave = rememberUpdatedState(save)
    val latestPosition = rememberUpdatedState(getCurrentPositionMs)
    val latestBegin = rememberUpdatedState(onJumpAboutToChangeState)
    val latestSettled = rememberUpdatedState(onJumpSettled)
    val latestBeforeStart = rememberUpdatedState(beforeStart)
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        denied.value = !granted
        if (!granted) error.value = "Нет доступа к микрофону"
    }

    LaunchedEffect(recovery) {
        // A capture left over from before is loaded off the main thread and shown as unsaved, so
        // the user can repeat the save or delete it.
        pending.value = withContext(Dispatchers.IO) { PruneAndLoadCapture(recovery)(this) }
    }
    val busy = attemptState.value != null || savingAttempt.value != null
    LaunchedEffect(busy) { latestBusy.value(busy) }
    // The effect restarts with each attempt and polls the recorder's elapsed time every 200ms. It
    // is cancelled when the attempt becomes null, so the loop needs no exit of its own.
    LaunchedEffect(attemptState.value) {
        val recorder = attemptState.value?.recorder ?: return@LaunchedEffect
        while (true) {
            elapsed.longValue = recorder.elapsedMs()
            delay(200)
        }
    }

    // Stores one captured recording; until the store has it, the recovery manifest keeps it.
    fun store(capture: CapturedVoiceFile, end: VoiceRecordingEnd?) {
        // Order matters here: the capture is written to recovery before the save and removed only
        // after the save returns, so a failure in between leaves it recoverable. On failure,
        // pending holds the capture for the repeat/delete row. A null end, as on the repeat path,
        // finishes nothing.
        saveJob.value = scope.launch {
            try {
                withContext(Dispatchers.IO) { RememberCaptureAction(recovery, capture)(this) }
                latestSave.value(capture.file, capture.positionMs, capture.durationMs)
                withContext(Dispatchers.IO) { ClearCaptureAction(recovery, capture)(this) }
                pending.value = null
                error.value = ""
                feedback.confirm()
            } catch (e: CancellationException) {
                pending.value = capture
                throw e
            } catch (_: VoiceNotesStorageLimitException) {
                pending.value = capture
                error.value = "Достигнут лимит комментариев на устройстве"
            } catch (_: Exception) {
                pending.value = capture
                error.value = "Не удалось сохранить запись"
            } finally {
                savingAttempt.value = null
                // The recording's end is finished only here, after the save settles. It passes
                // true only while the control is still in composition.
                end?.finish(!disposed.value)
            }
        }
    }

    fun finishAttempt(automaticLimit: Boolean) {
        // The state is cleared before the recorder is finished. A second trigger, such as ON_STOP
        // after an interruption or a limit, then returns early instead of finishing twice.
        val attempt = attemptState.value ?: return
        attemptState.value = null
        lockedState.value = false
        lockProgress.floatValue = 0f
        val capture = try {
            attempt.recorder.finish(attempt.positionMs, automaticLimit)
        } catch (_: VoiceRecordingTooShort) {
            // A capture that is too short or that fails finishes the end at once, since no save
            // will follow.
            attempt.end.finish(true)
            error.value = "Запись слишком короткая"
            feedback.reject()
            return
        } catch (_: Exception) {
            attempt.end.finish(true)
            error.value = "Не удалось сохранить запись"
            feedback.reject()
            return
        }
        // savingAttempt stays set until the finally block in store(), which keeps busy true for
        // the whole save.
        savingAttempt.value = attempt
        store(capture, attempt.end)
    }

    fun cancel() {
        val attempt = attemptState.value ?: return
        attemptState.value = null
        lockedState.value = false
        lockProgress.floatValue = 0f
        // A cancelled recording is closed without finish(), so no capture is made and nothing is
        // saved.
        attempt.recorder.close()
        attempt.end.finish(true)
        feedback.reject()
    }

    fun canStart(): Boolean {
        // Example: a pending unsaved capture blocks new recordings until it is saved or deleted.
        if (disposed.value || savingAttempt.value != null || pending.value != null) return false
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        ) return true
        // Without permission, the request is launched and false is returned, so the hold does not
        // start. After granting, the user has to press again. A denial shows the settings button.
        permission.launch(Manifest.permission.RECORD_AUDIO)
        return false
    }

    fun start() {
        if (attemptState.value != null) return
        error.value = ""
        // Note playback stops before the player is paused for recording.
        latestBeforeStart.value()
        // The player pauses for the recording and resumes when its end is finished.
        latestBegin.value()
        val end = VoiceRecordingEnd(latestSettled.value)
        // The position is taken at press time, after begin, and clamped to
        // 0..PRIVATE_NOTE_MAX_POSITION.
        val position = latestPosition.value().coerceIn(0L, PRIVATE_NOTE_MAX_POSITION)
        // Both recorder callbacks use finishAttempt. onLimit passes true to mark a stop that the
        // limit caused.
        val recorder = VoiceRecorder(context, onInterrupted = { finishAttempt(false) }, onLimit = { finishAttempt(true) })
        try {
            recorder.start()
        } catch (_: Exception) {
            // If the recorder cannot start, the end is finished so the player is released, and no
            // attempt is stored.
            end.finish(true)
            error.value = "Не удалось начать запись"
            return
        }
        elapsed.longValue = 0L
        // attemptState is set last, so isRecording stays false whenever start fails.
        attemptState.value = VoiceCaptureAttempt(recorder, position, end, latestSave.value)
        feedback.confirm()
    }

    DisposableEffect(lifecycle) {
        // Leaving the screen saves a running recording.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) finishAttempt(false)
        }
        lifecycle.addObserver(observer)
        // The returned disposer is given the lifecycle and observer, every piece of recording and
        // saving state, and the busy callback.
        RecordControlDisposer(
            lifecycle, observer, disposed, attemptState, lockedState, lockProgress, savingAttempt, saveJob,
            latestBusy,
        )
    }

    // The distances are converted from dp to pixels with the current density. At density 3,
    // locking takes 216px and cancelling takes 288px.
    val gesture = VoiceHoldGesture(
        isRecording = { attemptState.value != null },
        onSave = { finishAttempt(false) },
        canStart = { canStart() },
        onStart = { start() },
        isLocked = { lockedState.value },
        onInterrupted = { finishAttempt(false) },
        onLockProgress = { lockProgress.floatValue = it },
        lockDistance = with(density) { 72.dp.toPx() },
        cancelDistance = with(density) { 96.dp.toPx() },
        onCancel = { cancel() },
        onLock = {
            lockedState.value = true
            feedback.selection()
        },
    )
    // pointerInput is keyed on Unit and never restarts, so the handler reads the latest
    // VoiceHoldGesture through this state each time a gesture begins.
    val currentGesture = rememberUpdatedState(gesture)
    val recording = attemptState.value != null

    Column(modifier) {
        pending.value?.let { capture ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Несохранённая запись · ${commentVideoTimeInput(capture.durationMs)}",
                    Modifier.weight(1f, fill = false),
                    style = MaterialTheme.typography.bodySmall,
                )
                // Repeat stores the pending capture again, but only while no save is running. It
                // passes no end because the original attempt's end was already finished.
                TextButton(
                    onClick = {
                        if (savingAttempt.value == null && saveJob.value?.isActive != true) store(capture, null)
                    },
                    content = ComposableSingletonsVoiceNotesUi.repeatButtonText,
                )
                // Delete hands the capture, the recovery and the pending and error states to
                // ClearCaptureAndReset.
                IconButton(
                    onClick = { scope.launch { ClearCaptureAndReset(feedback, recovery, capture, pending, error)(this) } },
                    content = ComposableSingletonsVoiceNotesUi.deleteIcon,
                )
            }
        }
        if (error.value.isNotEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(error.value, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                // The settings shortcut appears only after a denial and opens this app's details
                // page.
                if (denied.value) {
                    TextButton(
                        onClick = {
                            context.startActivity(
                                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                            )
                        },
                        content = ComposableSingletonsVoiceNotesUi.settingsButtonText,
                    )
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (recording) {
                // While unlocked, the drag-left cancel hint follows the elapsed time. Once locked,
                // a cancel button replaces the lock indicator.
                Text(
                    commentVideoTimeInput(elapsed.longValue) +
                        if (lockedState.value) "" else "  ‹ влево — отмена",
                    Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.error,
                )
                if (lockedState.value) {
                    IconButton(onClick = { cancel() }, content = ComposableSingletonsVoiceNotesUi.cancelIcon)
                } else {
                    // The indicator rises with lock progress: a progress of 0.5 lifts it 6dp and a
                    // full lock lifts it 12dp.
                    Box(Modifier.padding(bottom = (lockProgress.floatValue * 12f).dp)) {
                        ComposableSingletonsVoiceNotesUi.lockedColumn()
                    }
                }
            }
            Box(
                Modifier
                    .size(48.dp)
                    .pencilOutline(radius = 24.dp, emphasis = recording)
                    .pointerInput(Unit) {
                        awaitEachGesture { with(currentGesture.value) { this@awaitEachGesture.invoke() } }
                    },
                contentAlignment = Alignment.Center,
            ) {
                // The stop glyph shows only for a locked recording, where a tap ends it; otherwise
                // the mic glyph shows.
                Symbol(
                    if (recording && lockedState.value) Glyph.Stop else Glyph.Mic,
                    if (recording) "Сохранить запись" else "Удерживайте для записи",
                    tint = if (recording) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                )
            }
        }
    }
}
