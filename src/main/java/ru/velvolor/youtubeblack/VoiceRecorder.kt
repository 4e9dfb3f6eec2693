/*
 * Records microphone audio into a mono AAC file in the app's no-backup storage while holding
 * exclusive transient audio focus. start claims focus and configures the MediaRecorder, elapsedMs
 * and amplitude report live progress, and then finish stops recording and either returns the file
 * or throws. close discards everything at any point. Focus loss and recorder errors call
 * onInterrupted, and the duration or size caps call onLimit. Both callbacks run on the main looper
 * and are ignored once finished is set. Each instance records only once, because start and finish
 * refuse to run after finishing.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.os.SystemClock
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlin.math.log10

class VoiceRecorder(
    private val context: Context,
    private val onInterrupted: () -> Unit,
    private val onLimit: () -> Unit
) : AutoCloseable {

    /**
     * Construction fails here if the AudioManager service is unavailable.
     */
    private val audio = context.getSystemService(AudioManager::class.java)!!

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Any negative focus change counts as an interruption while recording is still running,
     * including transient loss and can-duck.
     */
    private val focus: AudioFocusRequest = AudioFocusRequest.Builder(
        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE
    )
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
        )
        .setOnAudioFocusChangeListener(
            { change -> if (!finished && change < 0) onInterrupted() },
            mainHandler
        )
        .build()

    private var recorder: MediaRecorder? = null
    private var output: File? = null
    private var startedAt = 0L
    private var focusHeld = false
    private var finished = false

    fun start() {
        // A second start, or a start after finish or close, throws IllegalStateException.
        check(recorder == null && !finished)
        try {
            val directory = File(context.noBackupFilesDir, "voice-recordings").apply { mkdirs() }
            // Requires twice the maximum recording size to be free.
            if (!directory.isDirectory || StatFs(directory.path).availableBytes < VOICE_RECORD_MAX_BYTES * 2) {
                throw IOException("Not enough space for a voice recording")
            }
            // output is assigned before focus is requested, so a later failure lets close delete
            // the file.
            val file = File(directory, "voice-${UUID.randomUUID()}.m4a").also { output = it }
            if (audio.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                throw IOException("Microphone audio focus is unavailable")
            }
            // release abandons focus only while this flag is set, so focus is never abandoned
            // twice.
            focusHeld = true

            MediaRecorder(context).also { recorder = it }.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioChannels(1)
                setAudioSamplingRate(32_000)
                setAudioEncodingBitRate(64_000)
                setMaxDuration(VOICE_RECORD_MAX_MS.toInt())
                setMaxFileSize(VOICE_RECORD_MAX_BYTES)
                setOutputFile(file.absolutePath)
                // Callbacks are posted to the main thread and rechecked against finished, so a
                // stop or close that is already in progress silences them.
                setOnErrorListener { _, _, _ -> mainHandler.post { if (!finished) onInterrupted() } }
                setOnInfoListener { _, what, _ ->
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED ||
                        what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED
                    ) mainHandler.post { if (!finished) onLimit() }
                }
                prepare()
                start()
            }
            // This is set only after the recorder has started, so elapsedMs and amplitude report
            // zero before that and after any failed start.
            startedAt = SystemClock.elapsedRealtime()
        } catch (error: Exception) {
            // close frees the recorder and focus and deletes the partial file before the original
            // error is rethrown.
            close()
            throw error
        }
    }

    /**
     * The value is clamped to the cap, so a reading 301000 ms after the start reports 300000.
     */
    fun elapsedMs(): Long = if (startedAt == 0L) 0L else {
        (SystemClock.elapsedRealtime() - startedAt).coerceIn(0L, VOICE_RECORD_MAX_MS)
    }

    /**
     * Uses a log scale against 16-bit full scale: maxAmplitude 0 gives 0, 1000 gives about 0.66,
     * and 32767 gives 1. Android resets maxAmplitude on each read.
     */
    fun amplitude(): Float {
        if (finished || startedAt == 0L) return 0f
        return runCatching {
            (log10((recorder?.maxAmplitude ?: 0) + 1.0) / log10(32_768.0)).toFloat().coerceIn(0f, 1f)
        }.getOrDefault(0f)
    }

    /**
     * automaticLimit tolerates a failed stop after a cap was hit, provided the file still
     * validates.
     */
    fun finish(positionMs: Long, automaticLimit: Boolean = false): CapturedVoiceFile {
        check(!finished)
        // The duration is read before finished is set and the recorder is stopped.
        val duration = elapsedMs()
        val file = output
        var stopFailed = true
        // Set before stopping, so any listener callbacks that are already posted do nothing.
        finished = true
        try {
            recorder?.stop()
            stopFailed = false
        } catch (_: RuntimeException) {
            // Handled through stopFailed below.
        } finally {
            release()
        }
        // Recordings shorter than 700 ms are rejected before stop failures are checked, so the
        // caller sees the too-short error first.
        if (duration < VOICE_RECORD_MIN_MS) {
            file?.delete()
            output = null
            throw VoiceRecordingTooShort()
        }
        if ((!automaticLimit && stopFailed) || file == null || !validVoiceRecordingFile(file)) {
            file?.delete()
            output = null
            throw IOException("Voice recording could not be finalized")
        }
        // Clearing output keeps a later close from deleting the returned file.
        output = null
        return CapturedVoiceFile(file, positionMs, duration)
    }

    /**
     * Every step tolerates failure and the method can be repeated, so close may call it again
     * after finish.
     */
    private fun release() {
        recorder?.runCatching { reset() }
        recorder?.runCatching { release() }
        recorder = null
        if (focusHeld) {
            focusHeld = false
            runCatching { audio.abandonAudioFocusRequest(focus) }
        }
    }

    /**
     * After a successful finish this only repeats release, because output is already cleared.
     */
    override fun close() {
        if (!finished) {
            finished = true
            runCatching { recorder?.stop() }
        }
        release()
        output?.delete()
        output = null
    }
}
