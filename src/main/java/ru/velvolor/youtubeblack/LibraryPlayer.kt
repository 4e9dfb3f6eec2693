/*
 * Shows a library video as Compose UI, plus a dialog that plays a server video through the same
 * player. LibraryPlayer first holds gated media behind an access check. It then binds a
 * VideoPlaybackConnection and waits until the connection yields a player. Only then does it load
 * the media at the saved position and wire up listeners, lifecycle handling, picture-in-picture,
 * private notes and the caption dialog. Most player state and effects are keyed on the player, so
 * they restart when a different player arrives. ServerVideoDialog matches the stored credentials
 * to the video's owner and origin, then builds the content URI and hands everything to
 * LibraryPlayer.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import java.util.concurrent.CancellationException

/**
 * The library's video player: the video from the bound VideoPlaybackService, its actions and the
 * private notes. Restricted media (and [blockPlayback]) opens only after Pro access is confirmed;
 * until then no player is created. The position is kept per [videoId] when the screen stops.
 */
@Composable
fun LibraryPlayer(
    videoId: String,
    videoUri: Uri,
    subtitlesKey: String = videoId,
    title: String,
    author: String = "",
    mediaKey: String = privateNotesMediaKey(videoId),
    commentTimeline: List<CommentVideoTimelineSpan> = emptyList(),
    onShare: (() -> Unit)? = null,
    onUpload: (() -> Unit)? = null,
    onOffline: (() -> Unit)? = null,
    onDelete: (() -> Unit)? = null,
    restrictedMedia: Boolean = false,
    blockPlayback: Boolean = false,
    collectionEntryKey: String? = null,
    onBack: () -> Unit,
    onSubtitles: (() -> Unit)? = null,
    onMove: (() -> Unit)? = null,
    isLocal: Boolean = true,
    fullscreen: Boolean = false,
    headers: Map<String, String> = emptyMap(),
    actionsEnabled: Boolean = true,
) {
    val context = LocalContext.current
    // Either flag gates playback; with neither set, allowed starts true and PrnAccess is never
    // consulted.
    val gated = restrictedMedia || blockPlayback
    // Keyed on videoId and gated, so switching video or gate state resets allowed to !gated and
    // clears an earlier denial message.
    var allowed by remember(videoId, gated) { mutableStateOf(!gated) }
    var denied by remember(videoId, gated) { mutableStateOf<String?>(null) }
    // Launched only when gated and keyed on videoId, so the check runs once per video rather than
    // on every recomposition.
    if (gated) LaunchedEffect(videoId) {
        try {
            PrnAccess.requireAccess()
            // Even when requireAccess returns normally, canUseNow has the final say; false keeps
            // the player locked and shows the Pro message.
            allowed = PrnAccess.canUseNow()
            if (!allowed) denied = "Для этого раздела нужен Pro"
        } catch (cancellation: CancellationException) {
            // Cancellation is rethrown so that leaving composition ends the coroutine instead of
            // being shown as a denial.
            throw cancellation
        } catch (error: Exception) {
            // Any other failure becomes the shown message, with the Pro text as fallback when the
            // exception has none; allowed stays false.
            denied = error.message ?: "Для этого раздела нужен Pro"
        }
    }
    // While locked, the screen shows the title plus a status line: a null denied means the check
    // is still running, otherwise the denial appears in the error colour.
    if (!allowed) {
        Column(Modifier.fillMaxSize().padding(16.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(
                denied ?: "Проверка доступа…",
                color = if (denied != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Returning here means no connection or player is created until access is confirmed.
        return
    }
    // A new connection is made whenever videoId, headers or gated changes; headers are compared by
    // map equality.
    val connection = remember(videoId, headers, gated) { VideoPlaybackConnection(context, headers, gated) }
    // The effect binds the connection and leaves its teardown to the returned
    // PlaybackConnectionDisposable, on a key change or on leaving composition.
    DisposableEffect(connection) {
        connection.bind()
        PlaybackConnectionDisposable(connection)
    }
    val player = connection.player
    // Until the connection supplies a player, a black box is shown, carrying connection.error as
    // white text when one is set.
    if (player == null) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            connection.error?.let { Text(it, Modifier.padding(16.dp), color = Color.White) }
        }
        return
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Positions live in the "video_positions" preferences under videoId; the media setup below
    // reads them, and lifecyclePauseEffect writes them on ON_STOP.
    val preferences = remember(context) { context.getSharedPreferences("video_positions", Context.MODE_PRIVATE) }
    // Starts as an empty string; a blank value counts as no error wherever it is read.
    val error = remember(player) { mutableStateOf("") }
    // Starts from the player's playWhenReady and is passed to PipPlaybackListener; the layout uses
    // it for its playing state.
    val wantsPlay = remember(player) { mutableStateOf(player.playWhenReady) }
    // rememberUpdatedState lets the listener, created once per player, read the latest
    // subtitlesKey without being re-added.
    val currentSubtitleKey = rememberUpdatedState(subtitlesKey)
    var notesEditing by remember(player) { mutableStateOf(false) }
    // Not keyed on the player, so an open caption dialog survives a player change.
    var captionSettings by remember { mutableStateOf(false) }
    var appearance by remember(context) { mutableStateOf(SubtitleAppearance.read(context)) }
    val transfer by CloudLibrary.transfer.collectAsState()
    val fullscreenState = rememberVideoFullscreenState(videoId)
    val activity = videoPlayerActivity()
    val pip = rememberVideoPictureInPicture(activity)
    val inPip = activity?.inVideoPictureInPicture == true

    // Reruns when the player or URI changes; the start position is the one saved for videoId, or 0
    // when none was saved.
    LaunchedEffect(player, videoUri) {
        // Background music stops for the video; playback resumes where this video was left.
        MusicPlayback.pause()
        player.setMediaItem(
            MediaItem.Builder().setUri(videoUri).setSubtitleConfigurations(SubtitleStore.configurations(subtitlesKey)).build(),
            preferences.getLong(videoId, 0L),
        )
        player.prepare()
        // Set after prepare so playback starts as soon as the media is ready, whatever the
        // player's previous state.
        player.playWhenReady = true
    }
    LaunchedEffect(player) { observeChanges(player) }
    // Only entering fullscreen is driven by this parameter; turning it back to false does not
    // exit.
    LaunchedEffect(fullscreen) { if (fullscreen) fullscreenState.enterFullscreen() }
    DisposableEffect(player) {
        StorageActivity.videoOpened()
        VideoClosedDisposable()
    }
    DisposableEffect(player) {
        // The listener writes into error, which feeds the viewport status and the
        // picture-in-picture check below.
        val listener = SubtitleAndErrorListener(player, currentSubtitleKey, error)
        player.addListener(listener)
        PlayerListenerDisposable(player, listener)
    }
    // Also keyed on pip, so a new picture-in-picture controller gets a fresh listener and is sent
    // the current playback state straight away.
    DisposableEffect(player, pip) {
        val listener = PipPlaybackListener(pip, player, wantsPlay)
        player.addListener(listener)
        pip?.updatePlayback(player)
        PipListenerDisposable(player, listener)
    }
    // The gate reads the live player through lambdas, and canResume reports whether the screen is
    // at least RESUMED.
    val gate = remember(player) {
        VoiceVideoGate(
            positionMs = { player.currentPosition },
            wantsPlay = { player.playWhenReady },
            pause = { player.pause() },
            play = { player.play() },
            canResume = { lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED) },
        )
    }
    // On ON_STOP it finishes the gate and saves the position, or 0 for an ended video; it pauses
    // only when the device is interactive and not locked.
    DisposableEffect(lifecycle, player) { lifecyclePauseEffect(context, lifecycle, gate, preferences, videoId, player, this) }
    // Picture-in-picture is offered only while the video plays without error or an open dialog.
    LaunchedEffect(pip, error.value, captionSettings, notesEditing) {
        pip?.allow(error.value.isBlank() && !captionSettings && !notesEditing)
    }

    // One viewport serves the inline, picture-in-picture and fullscreen cases; overlay is true
    // only in fullscreen, where the toggle exits and the close button is hidden.
    val viewport: @Composable (Modifier, Boolean) -> Unit = { modifier, overlay ->
        VideoViewport(
            player = player,
            title = title,
            status = error.value,
            appearance = appearance,
            fullscreen = overlay,
            fillViewport = false,
            showFullscreenToggle = overlay,
            onToggleFullscreen = { if (overlay) fullscreenState.exitFullscreen() else fullscreenState.enterFullscreen() },
            onViewportSizeChanged = {},
            modifier = modifier,
            subtitleKey = subtitlesKey,
            timeline = commentTimeline,
            onClose = if (overlay) null else onBack,
            onSubtitles = onSubtitles?.let { action -> { exitFullscreenThen(fullscreenState, action) } },
            onCaptionSettings = { captionSettings = true },
        )
    }
    // In picture-in-picture only the bare viewport fills the window, and the layout, notes and
    // caption dialog are skipped.
    if (inPip) {
        viewport(Modifier.fillMaxSize(), false)
        return
    }
    // While fullscreen, the inline slot is an empty black box, so the viewport is composed only in
    // the fullscreen overlay.
    VideoPlayerLayout(
        title = title,
        author = author,
        typing = notesEditing,
        playing = wantsPlay.value,
        onClose = onBack,
        onToggle = { if (player.playWhenReady) player.pause() else player.play() },
        video = { modifier ->
            if (fullscreenState.fullscreen) Box(modifier.background(Color.Black))
            else viewport(modifier.then(pip?.sourceModifier ?: Modifier), false)
        },
        actions = {
            VideoPlayerActions(
                favorite = {
                    if (restrictedMedia) PrnFavoriteButton(collectionEntryKey) else FavoriteButton(videoId)
                },
                onShare = onShare,
                onSubtitles = onSubtitles,
                onOffline = onOffline,
                onUpload = onUpload,
                onDelete = onDelete,
                transferBusy = transfer.busy,
                enabled = actionsEnabled,
            )
        },
        notes = { modifier ->
            PrivateNotesPanel(
                videoId = mediaKey,
                getCurrentPositionMs = { player.currentPosition },
                seekTo = { positionMs ->
                    if (player.isCurrentMediaItemSeekable) {
                        // A non-positive duration means it is not known yet, so only the lower
                        // bound applies; on a 60000 ms video, -500 seeks to 0 and 90000 seeks to
                        // 60000.
                        val durationMs = player.duration.takeIf { it > 0L } ?: Long.MAX_VALUE
                        player.seekTo(positionMs.coerceIn(0L, durationMs))
                    }
                },
                modifier = modifier,
                onJumpAboutToChangeState = { gate.begin() },
                onJumpSettled = { settled -> gate.finish(settled) },
                onEditingChanged = { editing -> notesEditing = editing },
                onJumpPauseRequested = {
                    player.pause()
                    MusicPlayback.pause()
                },
                isCompactLayout = true,
                isPrivateNotesOpen = true,
                isTimestampJumpPaused = {
                    !player.playWhenReady && player.playbackState != Player.STATE_IDLE &&
                        lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED)
                },
            )
        },
    )
    // The overlay's dismiss callback exits fullscreen, which removes this overlay and puts the
    // viewport back in the inline slot.
    if (fullscreenState.fullscreen) FullscreenVideo({ fullscreenState.exitFullscreen() }) {
        viewport(Modifier.fillMaxSize(), true)
    }
    // Each change in the dialog is applied and saved at once; Done and dismissing both just close
    // the dialog.
    if (captionSettings) {
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { captionSettings = false },
            confirmButton = {
                androidx.compose.material3.TextButton(onClick = { captionSettings = false }) { Text("Готово") }
            },
            title = { Text("Субтитры") },
            text = {
                SubtitleAppearanceControls(appearance) { next ->
                    appearance = next
                    SubtitleAppearance.save(context, next)
                }
            },
        )
    }
}

/**
 * Plays a video straight from the signed-in server (its requests carry the current credentials
 * through ServerMediaSources); another account's video is not opened.
 */
@Composable
fun ServerVideoDialog(
    video: ServerVideo,
    onShare: (() -> Unit)?,
    onDownload: (() -> Unit)?,
    onClose: () -> Unit,
    onDelete: (() -> Unit)?,
    actionsEnabled: Boolean,
    onDismiss: () -> Unit,
) {
    // Read once per video, so a later sign-in does not affect a dialog that is already open.
    val credentials = remember(video) { CloudLibrary.credentials() }
    VideoPlayerDialog(onDismiss, true) {
        // Null credentials, or a mismatch in either owner or origin, refuse playback before any
        // player is created.
        if (credentials == null || credentials.owner != video.owner || credentials.origin != video.origin) {
            Text("Видео другого аккаунта. Откройте его заново", Modifier.padding(16.dp))
            return@VideoPlayerDialog
        }
        // PrnAccess.isRestricted decides whether LibraryPlayer gates on Pro access, and the
        // collection key is built with the signed-in owner.
        LibraryPlayer(
            videoId = video.offlineId,
            videoUri = Uri.parse("${video.origin}/api/mobile/videos/${video.id}/content"),
            subtitlesKey = "server_${video.owner}_${video.id}",
            title = video.title,
            author = video.author,
            mediaKey = privateNotesMediaKey(video),
            commentTimeline = video.commentTimeline,
            onShare = onShare,
            onOffline = onDownload,
            onDelete = onDelete,
            restrictedMedia = PrnAccess.isRestricted(video),
            collectionEntryKey = PrnCollectionKeys.remote(video, credentials.owner),
            onBack = onClose,
            isLocal = false,
            actionsEnabled = actionsEnabled,
        )
    }
}
