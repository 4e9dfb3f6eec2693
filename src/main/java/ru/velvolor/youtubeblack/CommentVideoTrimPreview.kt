/*
 * Shows a preview of a library video limited to a comment's trim range, and first requires Pro
 * access for restricted entries. The source is a local file or, for a remote entry, a server
 * content URL, which is used only when the given credentials match the entry's owner and origin. A
 * paused ExoPlayer is built for each entry and credential pair. Effects attach listeners and
 * release the player on dispose, seek to the trim start when the trim changes, and poll every 100
 * ms to stop at the trim end. In fullscreen the viewport moves into a fullscreen host, and a
 * spacer of the same size holds its place inline.
 */
package ru.velvolor.youtubeblack

import android.net.Uri
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.AudioAttributes
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException

@Composable
fun CommentVideoTrimPreview(
    entry: LibraryEntry,
    trim: CommentVideoTrim,
    auth: CloudCredentials?,
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val prnRestricted = entry.local?.let(PrnAccess::isRestricted) == true ||
        entry.remote?.let(PrnAccess::isRestricted) == true
    val prnState by PrnAccess.state.collectAsState()
    // Unrestricted entries start ready and render at once; restricted ones stay blocked until
    // requireAccess returns.
    var prnReady by remember(entry.key) { mutableStateOf(!prnRestricted) }
    LaunchedEffect(entry.key) {
        if (prnRestricted) {
            try {
                PrnAccess.requireAccess()
                prnReady = true
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that leaving composition is not recorded as denied
                // access.
                throw error
            } catch (error: Exception) {
                prnReady = false
            }
        }
    }
    // Three checks must all pass: the one-time access request, the shared access state as it
    // changes, and canUseNow at this recomposition.
    if (prnRestricted && (!prnReady || !prnState.allowed || !PrnAccess.canUseNow())) {
        Text("Для просмотра нужен Pro", style = MaterialTheme.typography.bodySmall)
        return
    }
    // Remote videos are only playable when they belong to the signed-in account.
    val source = remember(entry.key, auth) {
        entry.local?.let { Uri.fromFile(it.file) }
            ?: entry.remote
                ?.takeIf { auth?.owner == it.owner && auth.origin == it.origin }
                ?.let { Uri.parse("${it.origin}/api/mobile/videos/${it.id}/content") }
    } ?: return
    val player = remember(entry.key, auth) {
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(
                    ServerMediaSources.factory(context) {
                        // At request time the captured credentials must still equal the library's
                        // current ones; otherwise check throws and the load fails.
                        val current = requireNotNull(auth)
                        check(CloudLibrary.credentials() == current)
                        current
                    },
                ),
            )
            .setAudioAttributes(AudioAttributes.DEFAULT, true)
            .build()
            .apply {
                setMediaItem(MediaItem.fromUri(source))
                prepare()
                // The player starts paused; the trim effect below then seeks to the range start.
                playWhenReady = false
            }
    }
    var requestFullscreen by remember(entry.key) { mutableStateOf(false) }
    val fullscreen = rememberVideoFullscreenState(entry.key, requestFullscreen)
    var failed by remember(entry.key) { mutableStateOf(false) }
    // Once the fullscreen state reports that it has exited, the request flag is cleared so
    // fullscreen is not requested again.
    LaunchedEffect(fullscreen.fullscreen) {
        if (!fullscreen.fullscreen) requestFullscreen = false
    }
    val exitFullscreen = {
        requestFullscreen = false
        fullscreen.exitFullscreen()
    }
    val enterFullscreen = {
        requestFullscreen = true
        fullscreen.enterFullscreen()
    }
    // Because this effect is keyed on the player, a new player built for a changed entry or auth
    // gets its own listener and observer, and the old player is released.
    DisposableEffect(player, lifecycle) {
        StorageActivity.videoOpened()
        val listener = object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) { failed = true }
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // Music playback is paused whenever the video starts playing.
                if (isPlaying) MusicPlayback.pause()
            }
        }
        // The lifecycle observer pauses the video when the screen stops.
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) player.pause()
        }
        player.addListener(listener)
        lifecycle.addObserver(lifecycleObserver)
        onDispose {
            lifecycle.removeObserver(lifecycleObserver)
            player.removeListener(listener)
            // This effect owns the player's lifetime, so it releases the player that remember
            // built.
            player.release()
            StorageActivity.videoClosed()
        }
    }
    val appearance = remember { SubtitleAppearance.read(context) }
    // The polling loop reads this holder, so trim edits take effect without restarting the loop.
    val currentTrim = rememberUpdatedState(trim)
    LaunchedEffect(player, trim) {
        player.pause()
        player.seekTo(trim.startMs)
    }
    // Keep playback inside the trimmed range by jumping back to its start at the end.
    LaunchedEffect(player) {
        while (true) {
            // Without endMs, the player duration is used once it is positive; until then end is
            // null and the loop does nothing. Example: start 2000, end 5000: playback reaching
            // 5000 pauses and seeks back to 2000.
            val end = currentTrim.value.endMs ?: player.duration.takeIf { it > 0L }
            if (player.playWhenReady && end != null && player.currentPosition >= end) {
                player.pause()
                player.seekTo(currentTrim.value.startMs)
            }
            delay(100)
        }
    }
    if (!fullscreen.fullscreen) {
        VideoViewport(
            player = player,
            title = entry.title,
            status = "",
            appearance = appearance,
            fullscreen = false,
            fillViewport = false,
            showFullscreenToggle = false,
            onToggleFullscreen = enterFullscreen,
            onViewportSizeChanged = {},
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .clip(MaterialTheme.shapes.small),
        )
    } else {
        // The spacer keeps the 16:9 inline height while the video is shown fullscreen.
        Spacer(Modifier.fillMaxWidth().aspectRatio(16f / 9f))
        FullscreenVideo(onBack = exitFullscreen) {
            VideoViewport(
                player = player,
                title = entry.title,
                status = "",
                appearance = appearance,
                fullscreen = false,
                fillViewport = false,
                showFullscreenToggle = true,
                onToggleFullscreen = exitFullscreen,
                onViewportSizeChanged = {},
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
    // After any playback error this message shows below the viewport; the flag resets only when
    // the entry key changes.
    if (failed) {
        Text(
            "Предпросмотр недоступен",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
