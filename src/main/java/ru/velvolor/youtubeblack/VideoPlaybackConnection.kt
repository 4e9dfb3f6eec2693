/*
 * Binds to VideoPlaybackService and exposes the ExoPlayer it opens, with the given headers and
 * restricted flag, as Compose state. bind() starts the binding, onServiceConnected opens the
 * player, and close() hands the player back to the service and unbinds. Failures and disconnects
 * become a Russian user-facing message in error instead of an exception.
 */
package ru.velvolor.youtubeblack

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.exoplayer.ExoPlayer

internal class VideoPlaybackConnection(
    context: Context,
    private val headers: Map<String, String>,
    private val restricted: Boolean = false,
) : ServiceConnection {
    /**
     * Uses the application context so the binding does not keep an activity alive.
     */
    private val context = context.applicationContext
    private var service: VideoPlaybackService.LocalBinder? = null
    var player by mutableStateOf<ExoPlayer?>(null)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    private var bound = false

    fun bind() {
        val intent = Intent(context, VideoPlaybackService::class.java)
            .setAction("ru.velvolor.youtubeblack.VIDEO_PLAYER")
        try {
            bound = context.bindService(intent, this, Context.BIND_AUTO_CREATE)
            // Turns a false return from bindService into an exception so that it takes the same
            // error path below.
            check(bound)
        } catch (error: Exception) {
            Log.e("VideoPlayer", "Could not bind video playback service", error)
            this.error = "Не удалось открыть видеоплеер."
        }
    }

    override fun onServiceConnected(name: ComponentName, binder: IBinder) {
        // Ignores connections while bound is false, such as after close().
        if (!bound) {
            return
        }
        try {
            val playbackService = binder as VideoPlaybackService.LocalBinder
            service = playbackService
            player = playbackService.open(headers, restricted)
        } catch (error: Exception) {
            Log.e("VideoPlayer", "Could not open video playback service", error)
            this.error = "Не удалось открыть видеоплеер."
        }
    }

    override fun onServiceDisconnected(name: ComponentName) {
        service = null
        player = null
        error = "Воспроизведение прервано."
    }

    fun close() {
        player?.let { service?.close(it) }
        service = null
        player = null
        // Unbinds only once, so a second close() or a failed bind skips unbindService.
        if (bound) {
            bound = false
            context.unbindService(this)
        }
    }
}
