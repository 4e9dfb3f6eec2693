/*
 * Plays one voice recording at a time through a MediaPlayer and publishes loading, playback,
 * position, duration and error through a StateFlow. play builds and asynchronously prepares a new
 * player, and each player callback first checks that its player is still current, so late
 * callbacks from a replaced player are ignored. A coroutine polls the prepared player every 100 ms
 * to refresh position and playing. Transient audio focus is requested before each start and
 * abandoned on pause, completion and release, and losing focus pauses playback.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class VoicePlaybackController(context: Context, scope: CoroutineScope, private val onStart: () -> Unit) : AutoCloseable {
    private val audio = context.getSystemService(AudioManager::class.java)!!
    private var player: MediaPlayer? = null
    private var prepared = false
    /**
     * Whether the user still wants sound, so preparation that finishes after a pause does not
     * start playing.
     */
    private var wantsPlayback = false
    private var focusHeld = false
    private val current = MutableStateFlow(VoicePlaybackState())
    val state: StateFlow<VoicePlaybackState> = current.asStateFlow()
    /**
     * Focus-change values below zero are the loss kinds, and all of them pause.
     */
    private val focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
        .setOnAudioFocusChangeListener({ if (it < 0) pause() }, Handler(Looper.getMainLooper())).build()
    /**
     * Polls only a prepared player, and runCatching absorbs errors from calling a player in the
     * wrong state.
     */
    private val positionJob: Job = scope.launch { while (isActive) {
        if (prepared) player?.let { runCatching { current.value = current.value.copy(
            playing = it.isPlaying,
            positionMs = it.currentPosition.toLong().coerceAtLeast(0),
        ) } }
        delay(100)
    } }

    fun play(id: String, file: File) {
        // Replaying the prepared current recording toggles it; the same id still loading falls
        // through and is rebuilt.
        if (id == current.value.id && prepared) return toggle()
        release()
        if (!validVoiceRecordingFile(file)) {
            current.value = VoicePlaybackState(id = id, error = "Запись недоступна")
            return
        }
        onStart()
        wantsPlayback = true
        current.value = VoicePlaybackState(id = id, loading = true)
        val created = MediaPlayer()
        player = created
        try {
            created.setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            created.setDataSource(file.absolutePath)
            created.setOnPreparedListener {
                // A callback from a player that release or a newer play has replaced must not
                // touch state.
                if (player !== created) return@setOnPreparedListener
                prepared = true
                current.value = current.value.copy(loading = false, durationMs = created.duration.toLong().coerceAtLeast(0))
                if (wantsPlayback && requestFocus()) {
                    created.start()
                    current.value = current.value.copy(playing = true)
                }
            }
            created.setOnCompletionListener {
                if (player !== created) return@setOnCompletionListener
                wantsPlayback = false
                // Setting the position to the duration leaves the progress at its end after
                // completion.
                current.value = current.value.copy(playing = false, positionMs = current.value.durationMs)
                abandonFocus()
            }
            created.setOnErrorListener { _, _, _ ->
                if (player === created) {
                    release()
                    current.value = current.value.copy(
                        loading = false,
                        playing = false,
                        error = "Не удалось воспроизвести запись",
                    )
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                true
            }
            created.prepareAsync()
        } catch (e: Exception) {
            release()
            current.value = current.value.copy(loading = false, playing = false, error = "Не удалось воспроизвести запись")
        }
    }

    private fun requestFocus(): Boolean {
        // Asks the system only when focus is not already held, so repeated starts reuse one grant.
        if (!focusHeld) focusHeld = audio.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        if (!focusHeld) current.value = current.value.copy(error = "Не удалось включить звук")
        return focusHeld
    }

    fun toggle() {
        val active = player ?: return
        if (!prepared) return
        if (active.isPlaying) pause() else if (requestFocus()) {
            onStart(); wantsPlayback = true
            // A finished track sits at its end, for example position 5000 of duration 5000, so it
            // rewinds to 0 before starting.
            if (active.currentPosition >= active.duration) active.seekTo(0)
            active.start(); current.value = current.value.copy(playing = true, error = "")
        }
    }

    fun seek(positionMs: Long) {
        val active = player ?: return
        if (!prepared) return
        // Clamps the request to the known length, so 7000 with duration 5000 seeks to 5000 and -20
        // seeks to 0.
        val target = positionMs.coerceIn(0, current.value.durationMs)
        active.seekTo(target.toInt())
        current.value = current.value.copy(positionMs = target)
    }

    fun pause() {
        wantsPlayback = false
        // Pause is only valid on a prepared player, but state and focus are cleared either way.
        if (prepared) runCatching { player?.pause() }
        current.value = current.value.copy(playing = false); abandonFocus()
    }

    fun stop() { release(); current.value = VoicePlaybackState() }
    private fun abandonFocus() {
        if (focusHeld) { focusHeld = false; runCatching { audio.abandonAudioFocusRequest(focus) } }
    }
    private fun release() {
        wantsPlayback = false
        prepared = false
        // Listeners are detached before release so nothing fires on a released player.
        player?.setOnPreparedListener(null)
        player?.setOnErrorListener(null)
        player?.setOnCompletionListener(null)
        runCatching { player?.release() }
        player = null
        abandonFocus()
    }
    /**
     * Stops polling before releasing the player, then publishes an empty state.
     */
    override fun close() { positionJob.cancel(); release(); current.value = VoicePlaybackState() }
}
