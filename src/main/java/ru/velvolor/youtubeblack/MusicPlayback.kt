/*
 * Mirrors a Media3 MediaController connected to MusicService into a StateFlow for the UI.
 * ConnectMusicPlayer builds the controller asynchronously and attaches a listener that calls
 * refresh on every player event. Once the controller arrives it hands it to connect, and it also
 * polls refresh so the position keeps moving. A play request made before the controller exists is
 * held in pending and replayed on connect. On dispose the controller is cleared and its future
 * released, so commands become no-ops until the next connection.
 */
package ru.velvolor.youtubeblack

import android.content.ComponentName
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object MusicPlayback {
    private val current = MutableStateFlow(MusicState())
    val state: StateFlow<MusicState> = current.asStateFlow()

    var controller: MediaController? = null

    /**
     * Holds only the latest request; a second play before connecting replaces the first.
     */
    private var pending: Pair<String, List<String>>? = null

    fun connect(value: MediaController) {
        controller = value
        // controller is assigned first, so this replay reaches the player instead of being stored
        // again.
        pending?.let { (id, playlist) ->
            pending = null
            play(id, playlist)
        }
        refresh()
    }

    fun refresh() {
        val player = controller ?: return
        val metadata = player.mediaMetadata
        // Unknown times such as C.TIME_UNSET are negative and are clamped to 0. Missing extras
        // give empty strings and false.
        current.value =
            MusicState(
                id = player.currentMediaItem?.mediaId.orEmpty(),
                title = metadata.title?.toString().orEmpty(),
                artist = metadata.artist?.toString().orEmpty(),
                cover = metadata.artworkUri,
                playing = player.isPlaying,
                position = player.currentPosition.coerceAtLeast(0),
                duration = player.duration.coerceAtLeast(0),
                error = if (player.playerError != null) "Не удалось воспроизвести аудио" else "",
                favoriteKey = metadata.extras?.getString("favorite_key").orEmpty(),
                isPrn = metadata.extras?.getBoolean("restricted_media") ?: false,
                collectionKey = metadata.extras?.getString("collection_key").orEmpty()
            )
    }

    fun play(id: String, playlist: List<String>) {
        val player = controller
        if (player == null) {
            pending = id to playlist
            return
        }
        // If id is already in playlist it keeps its place; otherwise it is appended. For example,
        // [a,b,c] with b starts at index 1, while [a,b,c] with d becomes [a,b,c,d] starting at
        // index 3.
        val ids = (playlist + id).distinct()
        player.setMediaItems(
            ids.map { MediaItem.Builder().setMediaId(it).build() },
            ids.indexOf(id).coerceAtLeast(0),
            0
        )
        player.prepare()
        player.play()
    }

    fun toggle() {
        val player = controller ?: return
        // An ended queue restarts from the default position. Intended playback without an error
        // pauses. A paused or errored player is re-prepared when needed and then played.
        when {
            player.playbackState == Player.STATE_ENDED -> {
                player.seekToDefaultPosition()
                player.play()
            }
            player.playWhenReady && player.playerError == null -> player.pause()
            else -> {
                if (player.playerError != null) player.prepare()
                player.play()
            }
        }
    }

    fun pause() {
        controller?.pause()
    }

    fun stop() {
        controller?.apply {
            stop()
            clearMediaItems()
        }
        refresh()
    }

    fun next() {
        controller?.seekToNextMediaItem()
    }

    fun previous() {
        controller?.let {
            // Past 3 s this restarts the current item; earlier, it goes to the previous item.
            if (it.currentPosition > 3_000) it.seekTo(0) else it.seekToPreviousMediaItem()
        }
    }

    fun seek(position: Long) {
        controller?.seekTo(position)
    }

    fun remove(id: String) {
        val player = controller ?: return
        // Only the first item with a matching mediaId is removed.
        val index = (0..<player.mediaItemCount).firstOrNull {
            player.getMediaItemAt(it).mediaId == id
        } ?: return
        player.removeMediaItem(index)
        // An emptied queue goes through stop, so the published state clears as well.
        if (player.mediaItemCount == 0) stop()
    }
}

@Composable
fun ConnectMusicPlayer() {
    val context = LocalContext.current
    DisposableEffect(context) {
        val future = MediaController
            .Builder(context, SessionToken(context, ComponentName(context, MusicService::class.java)))
            .buildAsync()

        val listener = object : Player.Listener {
            override fun onEvents(player: Player, events: Player.Events) = MusicPlayback.refresh()
            override fun onPlayerError(error: PlaybackException) = MusicPlayback.refresh()
        }

        future.addListener({
            // If building the controller fails, nothing connects, and any pending play keeps
            // waiting.
            val controller = runCatching { future.get() }.getOrNull() ?: return@addListener
            controller.addListener(listener)
            MusicPlayback.connect(controller)
        }, ContextCompat.getMainExecutor(context))

        onDispose {
            // The listener is removed before the reference is dropped, which keeps it from
            // refreshing state after disposal.
            MusicPlayback.controller?.removeListener(listener)
            MusicPlayback.controller = null
            MediaController.releaseFuture(future)
        }
    }

    // Refresh the playback state every 500 ms.
    LaunchedEffect(Unit) {
        // Runs until the composition leaves; cancellation arrives at delay.
        while (true) {
            MusicPlayback.refresh()
            delay(500)
        }
    }
}
