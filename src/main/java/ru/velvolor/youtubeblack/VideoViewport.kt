/*
 * Plays an ExoPlayer inside Compose with its own overlay controls. VideoViewport copies player
 * state into Compose state through VideoViewportPlayerListener. While playing, it polls the
 * position, and it hides the controls after a period of inactivity. VideoSurface draws a
 * SurfaceView inside an AspectRatioFrameLayout with a SubtitleView on top. Seek and play buttons
 * call videoViewportSeek and videoViewportToggle, and taps go to VideoViewportTapHandler with the
 * same states. Each control action increments the interaction counter, which restarts the hide
 * timer. FullscreenVideo hosts a viewport in a dialog with the system bars hidden, and videoTime
 * formats the clock text.
 */
package ru.velvolor.youtubeblack

import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.SubtitleView
import kotlinx.coroutines.delay

/** Seeks by [deltaMs] within the known duration and shows the jump over the video. */
internal fun videoViewportSeek(
    interactionsEnabled: Boolean,
    feedback: UiHaptics,
    player: ExoPlayer,
    seekFeedback: MutableState<String?>,
    controls: MutableState<Boolean>,
    interaction: MutableIntState,
    deltaMs: Long,
) {
    // Disabled interactions and unseekable media return before any haptic or feedback, so nothing
    // on screen changes.
    if (!interactionsEnabled || !player.isCurrentMediaItemSeekable) return
    feedback.selection()
    // An unknown duration only stops negative positions.
    val duration = player.duration.takeIf { it > 0L } ?: Long.MAX_VALUE
    // Clamped to the media: from 5_000 ms, a -10_000 jump lands at 0; from 58_000 ms with a 60_000
    // ms duration, +10_000 lands at 60_000.
    player.seekTo((player.currentPosition + deltaMs).coerceIn(0L, duration))
    // The label uses whole seconds through integer division, so -10_000 shows "−10 с" and 1_500
    // would show "+1 с".
    seekFeedback.value = if (deltaMs < 0) "−${-deltaMs / 1000} с" else "+${deltaMs / 1000} с"
    controls.value = true
    // Increasing the counter restarts the hide timer in VideoViewport, so the controls stay
    // visible for another 3 s.
    interaction.intValue++
}

/** Play/pause; an ended video starts over, a failed one is prepared again first. */
internal fun videoViewportToggle(
    interactionsEnabled: Boolean,
    feedback: UiHaptics,
    player: ExoPlayer,
    controls: MutableState<Boolean>,
    interaction: MutableIntState,
) {
    if (!interactionsEnabled) return
    feedback.selection()
    when {
        // An ended video must be rewound first, because play() alone would leave it at the end.
        player.playbackState == Player.STATE_ENDED -> {
            player.seekTo(0L)
            player.play()
        }
        // This checks playWhenReady rather than isPlaying, so a tap during buffering pauses
        // instead of calling play again.
        player.playWhenReady -> player.pause()
        else -> {
            // After an error, ExoPlayer stays idle until prepare() is called, so play() alone
            // would not restart playback.
            if (player.playerError != null) player.prepare()
            player.play()
        }
    }
    controls.value = true
    interaction.intValue++
}

/**
 * Video surface with subtitles and the player's own controls. [showFullscreenToggle] marks the
 * viewport shown in [FullscreenVideo], whose button leaves fullscreen; inline the button enters it.
 * [fillViewport] crops the video to fill the area instead of fitting it. [subtitleKey] selects the
 * saved subtitle choice when not blank.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VideoViewport(
    player: ExoPlayer,
    title: String,
    status: String,
    appearance: SubtitleAppearance,
    fullscreen: Boolean,
    fillViewport: Boolean,
    showFullscreenToggle: Boolean,
    onToggleFullscreen: () -> Unit,
    onViewportSizeChanged: (IntSize) -> Unit,
    modifier: Modifier = Modifier,
    subtitleKey: String = "",
    timeline: List<CommentVideoTimelineSpan> = emptyList(),
    interactionsEnabled: Boolean = true,
    onClose: (() -> Unit)? = null,
    onSubtitles: (() -> Unit)? = null,
    onCaptionSettings: (() -> Unit)? = null,
) {
    // Every state below is keyed on the player, so switching players re-reads the starting values
    // from the new one.
    val haptics = rememberUiHaptics()
    val playing = remember(player) { mutableStateOf(player.isPlaying) }
    val wantsPlay = remember(player) { mutableStateOf(player.playWhenReady) }
    val ended = remember(player) { mutableStateOf(player.playbackState == Player.STATE_ENDED) }
    val buffering = remember(player) { mutableStateOf(player.playbackState == Player.STATE_BUFFERING) }
    // An unknown ExoPlayer duration is negative and is stored as 0, which disables the slider and
    // hides the timeline marks.
    val duration = remember(player) { mutableLongStateOf(player.duration.coerceAtLeast(0L)) }
    val position = remember(player) { mutableLongStateOf(player.currentPosition) }
    val speed = remember(player) { mutableFloatStateOf(player.playbackParameters.speed) }
    // Controls start visible, so a new player shows them until the hide timer runs out.
    val controls = remember(player) { mutableStateOf(true) }
    val interaction = remember(player) { mutableIntStateOf(0) }
    val seekFeedback = remember(player) { mutableStateOf<String?>(null) }
    // Holds the slider value while the user drags and is null otherwise; the clock shows this
    // value instead of the position during a drag.
    var dragging by remember(player) { mutableStateOf<Float?>(null) }
    // VideoSurface reads these through State, so new values reach its cue listener without
    // registering it again.
    val latestAppearance = rememberUpdatedState(appearance)
    // Bottom subtitles are lifted while the controls cover the lower part of the video.
    val captionInset = rememberUpdatedState(if (controls.value) 0.12f else 0f)

    DisposableEffect(player) {
        // One listener per player feeds all the mirrored states; the returned disposable is what
        // runs when the player changes or the viewport leaves.
        val listener = VideoViewportPlayerListener(playing, wantsPlay, ended, buffering, duration, position, speed)
        player.addListener(listener)
        VideoViewportListenerDisposable(player, listener)
    }
    // Runs again when the player or the key changes; a blank key leaves the subtitle choice alone.
    if (subtitleKey.isNotBlank()) LaunchedEffect(player, subtitleKey) { SubtitlePlayback.select(player, subtitleKey) }
    // The position moves without player events, so it is polled while playing.
    LaunchedEffect(player, playing.value) {
        // Updates four times a second. When playing turns false, the key change cancels this loop.
        while (playing.value) {
            position.longValue = player.currentPosition
            delay(250)
        }
    }
    // Controls hide 3 s after the last interaction while the video plays.
    LaunchedEffect(player, interaction.intValue, wantsPlay.value, ended.value) {
        // A new interaction, or a change in wantsPlay or ended, cancels the pending delay and
        // starts over; a paused or ended video keeps its controls.
        if (wantsPlay.value && !ended.value) {
            delay(3_000)
            controls.value = false
        }
    }
    // Keyed on the text, so a second identical jump, such as two +10 s taps, keeps the running 700
    // ms timer instead of restarting it.
    LaunchedEffect(seekFeedback.value) {
        if (seekFeedback.value != null) {
            delay(700)
            seekFeedback.value = null
        }
    }

    Box(
        modifier
            .background(Color.Black)
            .onSizeChanged(onViewportSizeChanged)
            .pointerInput(player, interactionsEnabled) {
                // The gesture handler restarts when the player or interactionsEnabled changes, and
                // it works on the same states as the buttons.
                with(VideoViewportTapHandler(interactionsEnabled, haptics, player, seekFeedback, controls, interaction)) { invoke() }
            },
    ) {
        // Drawn first, so the spinner, status, feedback and controls below appear above the video.
        VideoSurface(player, fillViewport, latestAppearance, captionInset)
        if (buffering.value) CircularProgressIndicator(Modifier.align(Alignment.Center), color = Color.White)
        if (status.isNotBlank()) Text(
            status,
            Modifier.align(Alignment.Center).padding(16.dp),
            color = Color.White,
        )
        seekFeedback.value?.let {
            Text(it, Modifier.align(Alignment.Center), color = Color.White, fontSize = 20.sp)
        }
        // The whole overlay, with its 35 % black scrim, fades in and out with controls.
        AnimatedVisibility(controls.value, Modifier.fillMaxSize(), enter = fadeIn(), exit = fadeOut()) {
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f))) {
                Row(
                    Modifier.fillMaxWidth().align(Alignment.TopStart).padding(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (onClose != null) IconButton(onClick = { haptics.selection(); onClose() }, content = ComposableSingletonsVideoViewport.closePlayerIcon)
                    // Inline, the title is blank but still takes the weight, which pushes the
                    // subtitle buttons to the right edge.
                    Text(
                        if (fullscreen || showFullscreenToggle) title else "",
                        Modifier.weight(1f).padding(horizontal = 8.dp),
                        color = Color.White,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The close button has no enabled flag, so it works even when interactions are
                    // disabled.
                    if (onSubtitles != null) IconButton(onClick = { haptics.selection(); onSubtitles() }, enabled = interactionsEnabled, content = ComposableSingletonsVideoViewport.subtitlesIcon)
                    if (onCaptionSettings != null) IconButton(onClick = { haptics.selection(); onCaptionSettings() }, enabled = interactionsEnabled, content = ComposableSingletonsVideoViewport.captionSettingsIcon)
                }
                Row(
                    Modifier.align(Alignment.Center),
                    horizontalArrangement = Arrangement.spacedBy(24.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(
                        onClick = { videoViewportSeek(interactionsEnabled, haptics, player, seekFeedback, controls, interaction, -10_000L) },
                        enabled = interactionsEnabled,
                        content = ComposableSingletonsVideoViewport.rewindLabel,
                    )
                    IconButton(
                        onClick = VideoViewportToggleAction(interactionsEnabled, haptics, player, controls, interaction),
                        modifier = Modifier.size(56.dp),
                        enabled = interactionsEnabled,
                    ) {
                        // This uses wantsPlay, so the Pause glyph stays during buffering; an ended
                        // video shows Play.
                        Symbol(
                            if (wantsPlay.value && !ended.value) Glyph.Pause else Glyph.Play,
                            if (wantsPlay.value && !ended.value) "Приостановить видео" else "Продолжить видео",
                            Modifier.size(36.dp),
                            Color.White,
                        )
                    }
                    IconButton(
                        onClick = { videoViewportSeek(interactionsEnabled, haptics, player, seekFeedback, controls, interaction, 10_000L) },
                        enabled = interactionsEnabled,
                        content = ComposableSingletonsVideoViewport.forwardLabel,
                    )
                }
                Column(Modifier.fillMaxWidth().align(Alignment.BottomCenter).padding(horizontal = 12.dp)) {
                    val total = duration.longValue
                    // Marks are drawn only for a known duration, since their positions divide by
                    // it.
                    if (timeline.isNotEmpty() && total > 0L) CommentTimelineMarks(timeline, total)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // While dragging, the clock shows the drag target; a speed of 1.5 appends
                        // "  1.5×".
                        Text(
                            videoTime(dragging?.toLong() ?: position.longValue) + " / " + videoTime(total) +
                                if (speed.floatValue != 1f) "  ${speed.floatValue}×" else "",
                            color = Color.White,
                            fontSize = 12.sp,
                            modifier = Modifier.weight(1f),
                        )
                        // The fullscreen button has no enabled flag and stays usable when
                        // interactions are off.
                        IconButton(onClick = { haptics.selection(); onToggleFullscreen() }) {
                            if (showFullscreenToggle) ComposableSingletonsVideoViewport.exitFullscreenIcon()
                            else Symbol(Glyph.ArrowUp, "Полный экран", tint = Color.White)
                        }
                    }
                    // The range never shrinks below 0..1, so a zero duration still gives a valid
                    // slider. Each change increments interaction to keep the controls up, and the
                    // seek happens once on release.
                    Slider(
                        value = dragging ?: position.longValue.coerceIn(0L, total).toFloat(),
                        onValueChange = {
                            dragging = it
                            interaction.intValue++
                        },
                        onValueChangeFinished = {
                            dragging?.let { player.seekTo(it.toLong()) }
                            dragging = null
                        },
                        valueRange = 0f..total.coerceAtLeast(1L).toFloat(),
                        enabled = interactionsEnabled && total > 0L && player.isCurrentMediaItemSeekable,
                        thumb = ComposableSingletonsVideoViewport.sliderThumb,
                        colors = SliderDefaults.colors(activeTrackColor = Color.White, inactiveTrackColor = Color.White.copy(alpha = 0.3f)),
                        modifier = Modifier.height(32.dp),
                    )
                }
            }
        }
    }
}

/** Surface and subtitle views of [player]; cues are drawn with the current appearance. */
@Composable
private fun VideoSurface(
    player: ExoPlayer,
    fillViewport: Boolean,
    appearance: androidx.compose.runtime.State<SubtitleAppearance>,
    captionInset: androidx.compose.runtime.State<Float>,
) {
    val frame = remember(player) { mutableStateOf<AspectRatioFrameLayout?>(null) }
    val captions = remember(player) { mutableStateOf<SubtitleView?>(null) }
    AndroidView(
        factory = { context ->
            FrameLayout(context).apply {
                // The SurfaceView is nested in the ratio frame, while the subtitles cover the full
                // area above it.
                val surface = SurfaceView(context)
                val ratio = AspectRatioFrameLayout(context).apply { addView(surface) }
                val subtitles = SubtitleView(context)
                addView(ratio, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, android.view.Gravity.CENTER))
                addView(subtitles, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                // The surface is also stored as the view's tag, so onRelease can detach that same
                // surface from the player.
                player.setVideoSurfaceView(surface)
                // Kept in state so the effect below can attach listeners once the views exist.
                frame.value = ratio
                captions.value = subtitles
                tag = surface
            }
        },
        update = {
            frame.value?.resizeMode =
                if (fillViewport) AspectRatioFrameLayout.RESIZE_MODE_ZOOM else AspectRatioFrameLayout.RESIZE_MODE_FIT
        },
        onRelease = { player.clearVideoSurfaceView(it.tag as SurfaceView) },
        modifier = Modifier.fillMaxSize(),
    )
    val ratio = frame.value
    val subtitles = captions.value
    DisposableEffect(player, ratio, subtitles) {
        // Before the factory has run, the views are null and nothing is registered.
        if (ratio == null || subtitles == null) return@DisposableEffect onDispose { }
        val cues = VideoOutputCueListener(subtitles, appearance, captionInset)
        val size = object : Player.Listener {
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                if (videoSize.width > 0 && videoSize.height > 0) {
                    // Width is multiplied by the pixel aspect, so 1920x1080 gives about 1.78, and
                    // 1440x1080 with a 4/3 pixel ratio gives the same.
                    ratio.setAspectRatio(videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height)
                }
            }
        }
        // Primed with the current size and cues, because the listeners only receive later changes.
        size.onVideoSizeChanged(player.videoSize)
        cues.onCues(player.currentCues)
        player.addListener(cues)
        player.addListener(size)
        onDispose {
            player.removeListener(cues)
            player.removeListener(size)
        }
    }
}

/** Comment spans of the video as marks along the time line. */
@Composable
private fun CommentTimelineMarks(timeline: List<CommentVideoTimelineSpan>, durationMs: Long) {
    // A 4 dp strip above the clock row.
    Canvas(Modifier.fillMaxWidth().padding(horizontal = 8.dp).height(4.dp)) {
        timeline.forEach { span ->
            val start = size.width * (span.startMs.toFloat() / durationMs).coerceIn(0f, 1f)
            val end = size.width * (span.endMs.toFloat() / durationMs).coerceIn(0f, 1f)
            // The end is at least 2 px past the start, so a very short span still shows.
            drawLine(Color(0xFFFFC857), Offset(start, size.height / 2f), Offset(maxOf(end, start + 2f), size.height / 2f), size.height)
        }
    }
}

/**
 * Shows [content] over the whole screen in black with the system bars hidden and landscape
 * requested; back calls [onBack].
 */
@Composable
fun FullscreenVideo(onBack: () -> Unit, content: @Composable () -> Unit) {
    VideoPlayerOrientation(fullscreen = true)
    // decorFitsSystemWindows is false so the black box can extend under the hidden bars; outside
    // taps do not close the dialog.
    Dialog(
        onDismissRequest = onBack,
        properties = DialogProperties(
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // The window is found only when the view's parent is a DialogWindowProvider; otherwise the
        // controller is null and the bars are left as they are.
        val window = (LocalView.current.parent as? DialogWindowProvider)?.window
        DisposableEffect(window) {
            val controller = window?.let { WindowCompat.getInsetsController(it, it.decorView) }
            // A swipe shows the bars temporarily, and they hide again afterwards.
            controller?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller?.hide(WindowInsetsCompat.Type.systemBars())
            // The bars are shown again when the dialog leaves the composition.
            onDispose { controller?.show(WindowInsetsCompat.Type.systemBars()) }
        }
        // Back reaches onBack through this handler; the dialog's dismiss request also calls
        // onBack.
        BackHandler(onBack = onBack)
        Box(Modifier.fillMaxSize().background(Color.Black)) { content() }
    }
}

// 65_000 ms gives "1:05"; an hour or more adds the hours.
internal fun videoTime(ms: Long): String {
    // Negative input clamps to "0:00".
    val total = ms.coerceAtLeast(0L) / 1000L
    // 3_725_000 ms is 3725 s, which prints "1:02:05".
    return if (total >= 3600) "%d:%02d:%02d".format(total / 3600, total % 3600 / 60, total % 60)
    else "%d:%02d".format(total / 60, total % 60)
}
