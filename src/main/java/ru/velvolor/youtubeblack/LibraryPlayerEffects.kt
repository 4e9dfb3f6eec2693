/*
 * Provides the effect bodies, state accessors, playback helpers and composables for a library
 * video player screen. Each effect function registers something when it runs and undoes it in the
 * onDispose it returns: the opened-video notice, the connection bind, the player listeners and the
 * lifecycle observer. A shared controls-hidden MutableState<Boolean> gates several things at once:
 * playback toggling, the favorite buttons, viewport interaction, the action row and
 * picture-in-picture. The error and dialog-open states also feed the picture-in-picture decision.
 * On ON_STOP, the lifecycle handler saves the playback position under the video id and may pause
 * the player.
 */
package ru.velvolor.youtubeblack

import android.app.KeyguardManager
import android.content.Context
import android.content.SharedPreferences
import android.os.PowerManager
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/**
 * videoOpened runs each time the effect starts and videoClosed runs when it is disposed, so the
 * two calls stay paired across recompositions that restart the effect.
 */
internal fun videoOpenedEffect(scope: DisposableEffectScope): DisposableEffectResult {
    StorageActivity.videoOpened()
    return scope.onDispose { StorageActivity.videoClosed() }
}

/**
 * Reading state.value inside a composable subscribes that composable to later changes, so callers
 * like LibraryPlayerActions recompose when the error changes.
 */
private fun currentError(state: MutableState<String?>): String? {
    return state.value
}

private fun subtitleAppearance(state: MutableState<SubtitleAppearance>): SubtitleAppearance {
    return state.value
}

private fun isDialogOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun setDialogOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun connectionEffect(connection: VideoPlaybackConnection, scope: DisposableEffectScope): DisposableEffectResult {
    // The close in onDispose always pairs with this bind, so every bind made by this effect is
    // released.
    connection.bind()
    return scope.onDispose { connection.close() }
}

/**
 * The listener instance created here is the one removed on dispose, so each effect run adds and
 * removes exactly one listener.
 */
internal fun playerListenerEffect(
    player: ExoPlayer,
    observedState: State<String>,
    targetState: MutableState<String>,
    scope: DisposableEffectScope
): DisposableEffectResult {
    val listener = SubtitleAndErrorListener(player, observedState, targetState)
    player.addListener(listener)
    return scope.onDispose { player.removeListener(listener) }
}

private fun isAutoPaused(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun setAutoPaused(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isControlsHidden(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setControlsHidden(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Picture-in-picture is allowed only when every condition holds. For example, enabled=true with no
 * error but a dialog open gives allow(false). When picture is null nothing is called, so no allow
 * value is set.
 */
internal fun updatePictureInPicture(
    picture: VideoPictureInPicture?,
    enabled: Boolean,
    blocked: Boolean,
    secondBlocked: Boolean,
    errorState: MutableState<String?>,
    controlsHiddenState: MutableState<Boolean>,
    dialogOpenState: MutableState<Boolean>
) {
    if (picture != null) {
        picture.allow(enabled && currentError(errorState) == null && !isControlsHidden(controlsHiddenState) && !blocked && !isDialogOpen(dialogOpenState) && !secondBlocked)
    }
}

/**
 * Fullscreen is exited before function runs, so function always sees the non-fullscreen state.
 */
internal fun exitFullscreenThen(state: VideoFullscreenState, function: () -> Unit) {
    state.exitFullscreen()
    function()
}

internal fun playerPosition(player: ExoPlayer): Long {
    return player.currentPosition
}

internal fun isPlaying(player: ExoPlayer): Boolean {
    // Counts as playing whenever playback is requested, including while buffering, unless
    // playbackState equals 4.
    return player.playWhenReady && player.playbackState != 4
}

internal fun pausePlayer(player: ExoPlayer) {
    player.pause()
}

internal fun startPlayer(player: ExoPlayer) {
    player.play()
}

/**
 * RESUMED is the highest lifecycle state, so this is true only while the lifecycle is actually
 * resumed.
 */
internal fun isResumed(lifecycle: Lifecycle): Boolean {
    return lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
}

/**
 * The listener is added first, then the picture is updated once directly from the player, so it
 * does not depend on a later callback for its first update. Nothing is pushed to the picture when
 * it is null.
 */
internal fun playerPictureEffect(
    player: ExoPlayer,
    picture: VideoPictureInPicture?,
    state: MutableState<Boolean>,
    scope: DisposableEffectScope
): DisposableEffectResult {
    val listener = PipPlaybackListener(picture, player, state)
    player.addListener(listener)
    if (picture != null) picture.updatePlayback(player)
    return scope.onDispose { player.removeListener(listener) }
}

private fun wasPlaying(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setWasPlaying(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun languageOptions(state: MutableState<List<String>>): List<String> {
    return state.value
}

/**
 * Both system services are looked up once per effect run, and the !! makes the effect throw if
 * either is unavailable. The observer captures them and is removed when the effect is disposed.
 */
internal fun lifecyclePauseEffect(context: Context, lifecycle: Lifecycle, gate: VoiceVideoGate, preferences: SharedPreferences, videoId: String, player: ExoPlayer, scope: DisposableEffectScope): DisposableEffectResult {
    val powerManager = context.getSystemService(PowerManager::class.java)!!
    val keyguardManager = context.getSystemService(KeyguardManager::class.java)!!
    val observer = LifecycleEventObserver { owner, event ->
        onLifecycleEvent(gate, preferences, videoId, player, powerManager, keyguardManager, owner, event)
    }
    lifecycle.addObserver(observer)
    return scope.onDispose { lifecycle.removeObserver(observer) }
}

internal fun onLifecycleEvent(
    gate: VoiceVideoGate,
    preferences: SharedPreferences,
    videoId: String,
    player: ExoPlayer,
    powerManager: PowerManager,
    keyguardManager: KeyguardManager,
    owner: LifecycleOwner,
    event: Lifecycle.Event
) {
    // Only ON_STOP is handled; every other lifecycle event is ignored. gate.finish(false) runs
    // before the position is saved.
    if (event == Lifecycle.Event.ON_STOP) {
        gate.finish(false)
        // Remember where playback stopped; a finished video starts over next time.
        preferences.edit().putLong(videoId, if (player.playbackState == 4) 0L else player.currentPosition).apply()
        // Only pause when the stop isn't caused by the screen turning off or the lock screen.
        if (powerManager.isInteractive && !keyguardManager.isKeyguardLocked) {
            // When the screen is off or locked, playback keeps going past the stop.
            player.pause()
        }
    }
}

/**
 * Haptic feedback fires even when function is null.
 */
internal fun selectAndInvoke(haptics: UiHaptics, function: (() -> Unit)?) {
    haptics.selection()
    function?.invoke()
}

/**
 * While controls are hidden this returns before any haptics or player call.
 */
internal fun togglePlayback(haptics: UiHaptics, player: ExoPlayer, state: MutableState<Boolean>) {
    if (isControlsHidden(state)) return
    haptics.selection()
    when {
        // An ended player restarts from zero. Otherwise the toggle follows playWhenReady, so a
        // buffering player that is set to play gets paused.
        player.playbackState == Player.STATE_ENDED -> {
            player.seekTo(0L)
            player.play()
        }
        player.playWhenReady -> player.pause()
        else -> player.play()
    }
}

/**
 * Only one of the two favorite buttons is shown, and both are disabled while controls are hidden.
 */
@Composable
private fun FavoriteToggle(
    usePrnFavorite: Boolean,
    prnId: String,
    videoId: String,
    controlsHidden: MutableState<Boolean>
) {
    if (usePrnFavorite) {
        PrnFavoriteButton(prnId, enabled = !isControlsHidden(controlsHidden))
    } else {
        FavoriteButton(
            key = videoId,
            enabled = !isControlsHidden(controlsHidden)
        )
    }
}

/**
 * The placeholder Box gets only viewportModifier. The extra modifier is chained after
 * viewportModifier and applies only to the real viewport.
 */
@Composable
private fun LibraryVideoViewport(
    showPlaceholder: Boolean,
    player: ExoPlayer,
    videoId: String,
    videoTitle: String,
    status: String,
    fullscreenState: VideoFullscreenState,
    dialogOpen: MutableState<Boolean>,
    modifier: Modifier,
    subtitleAppearanceState: MutableState<SubtitleAppearance>,
    controlsHiddenState: MutableState<Boolean>,
    viewportModifier: Modifier
) {
    if (showPlaceholder) {
        Box(modifier = viewportModifier)
    } else {
        val appearance = subtitleAppearance(subtitleAppearanceState)
        // Keyed remember keeps the same lambda across recompositions until fullscreenState or
        // dialogOpen changes, which avoids handing VideoViewport a new callback each time.
        val onFullscreenClick = remember(fullscreenState) { { fullscreenState.enterFullscreen() } }
        val onDialogOpen = remember(dialogOpen) { { setDialogOpen(dialogOpen, true) } }
        VideoViewport(
            player = player,
            title = videoTitle,
            status = status,
            appearance = appearance,
            fullscreen = false,
            fillViewport = false,
            showFullscreenToggle = true,
            onToggleFullscreen = onFullscreenClick,
            onViewportSizeChanged = {},
            modifier = viewportModifier.then(modifier),
            subtitleKey = videoId,
            interactionsEnabled = !isControlsHidden(controlsHiddenState),
            onCaptionSettings = onDialogOpen,
        )
    }
}

@Composable
private fun LibraryPlayerActions(
    onShare: () -> Unit,
    onDownload: () -> Unit,
    onUpload: () -> Unit,
    onDelete: () -> Unit,
    onSubtitles: () -> Unit,
    videoKey: String,
    haptics: UiHaptics,
    usePrnFavorite: Boolean,
    prnId: String,
    videoId: String,
    controlsHidden: MutableState<Boolean>,
    downloadFlow: State<DownloadState>,
    transcriptFlow: State<DownloadState>,
    commentExportFlow: State<CommentVideoExportState>,
    subtitleJobFlow: State<SubtitleJob>,
    errorState: MutableState<String?>
) {
    val content: @Composable () -> Unit = {
        FavoriteToggle(usePrnFavorite, prnId, videoId, controlsHidden)
    }
    // Busy if any transfer is busy, but the subtitle job counts only for this video. For example,
    // a busy subtitle job for another key with the other three idle gives false.
    val isBusy = downloadFlow.value.busy || transcriptFlow.value.busy || commentExportFlow.value.busy ||
        (subtitleJobFlow.value.busy && subtitleJobFlow.value.key == videoKey)
    // The haptics callback is remembered per haptics instance, so VideoPlayerActions receives the
    // same lambda until haptics changes.
    val onHaptic = remember(haptics) { { haptics.selection() } }
    VideoPlayerActions(
        favorite = content,
        onShare = onShare,
        onSubtitles = onSubtitles,
        onOffline = onDownload,
        onUpload = onUpload,
        onDelete = onDelete,
        transferBusy = isBusy,
        onInteraction = onHaptic,
        enabled = !isControlsHidden(controlsHidden)
    )
    // The error text appears below the actions only while an error message is set.
    val message = currentError(errorState)
    if (message != null) {
        Text(
            text = message,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
