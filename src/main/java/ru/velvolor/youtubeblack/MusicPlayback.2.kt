package ru.velvolor.youtubeblack

import android.content.ComponentName
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import kotlinx.coroutines.delay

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

        // Runs on the main thread, where the controller must be used.
        future.addListener({
            // get() throws when connecting failed or releaseFuture cancelled the future; then
            // nothing is attached.
            val controller = runCatching { future.get() }.getOrNull() ?: return@addListener
            controller.addListener(listener)
            MusicPlayback.connect(controller)
        }, ContextCompat.getMainExecutor(context))

        onDispose {
            MusicPlayback.controller?.removeListener(listener)
            MusicPlayback.controller = null
            // Releases a connected controller, or cancels a connection still pending.
            MediaController.releaseFuture(future)
        }
    }

    // Refresh the playback state every 500 ms.
    LaunchedEffect(Unit) {
        // Position advances without firing Player events, so it is polled; leaving composition
        // cancels this loop at delay.
        while (true) {
            MusicPlayback.refresh()
            delay(500)
        }
    }
}
