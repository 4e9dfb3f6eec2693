/*
 * Runs speech-to-subtitle generation or subtitle translation for one local video as a foreground
 * service, and publishes progress through SubtitleJobs.state and a throttled notification.
 * onStartCommand claims the shared SubtitleJobs.running flag, enters the foreground and launches
 * one coroutine. That coroutine either prepares the model, decodes audio, transcribes with
 * WhisperNative and saves the track (optionally translating it), or translates an already stored
 * track. The cancel action, onTimeout and onDestroy all go through stopWork. The coroutine's
 * finally block releases resources, then posts the clearing of the running flag and stopSelf to
 * the main thread.
 */
package ru.velvolor.youtubeblack

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.HttpsURLConnection
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

class SubtitleService : Service() {
    /**
     * SupervisorJob keeps the scope usable after a launched task fails; the scope itself is
     * cancelled only in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Polled by the model download, audio decoding and the checks between steps, since those calls
     * take a lambda rather than observing coroutine cancellation.
     */
    private val cancelled = AtomicBoolean(false)
    private var task: Job? = null
    /**
     * Written by the model download callback on an IO thread and read by stopWork on the main
     * thread, hence volatile.
     */
    @Volatile
    private var connection: HttpsURLConnection? = null
    /**
     * Subtitle key of the current job, attached to every SubtitleJob state this service publishes.
     */
    private var key = ""
    /**
     * Time of the last posted notification, used by status to throttle updates.
     */
    private var notified = 0L
    /**
     * Newest start id received; the cleanup reads it when its posted block runs on the main
     * thread.
     */
    private var lastStartId = 0

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java)!!
            .createNotificationChannel(NotificationChannel(channelId, "Создание субтитров", NotificationManager.IMPORTANCE_LOW))
    }

    private fun notification(message: String, progress: Int?): Notification {
        // Request codes 40 and 41 keep the open and cancel PendingIntents distinct; the cancel
        // intent comes back into onStartCommand with action "cancel".
        val open = PendingIntent.getActivity(this, 40, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val cancel = PendingIntent.getService(
            this,
            41,
            Intent(this, SubtitleService::class.java).setAction("cancel"),
            PendingIntent.FLAG_IMMUTABLE
        )
        return NotificationCompat.Builder(this, channelId)
            .setSmallIcon(android.R.drawable.ic_menu_edit)
            .setContentTitle("Субтитры")
            .setContentText(message)
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setProgress(100, progress ?: 0, progress == null)
            .addAction(0, "Отменить", cancel)
            .build()
    }

    private fun status(message: String, progress: Int? = null) {
        SubtitleJobs.state.value = SubtitleJob(key, true, message, progress)
        // The state flow updates on every call, but the notification is reposted at most once per
        // 800 ms. For example, calls at 0 ms and 500 ms post only once, and the next post waits
        // until after 800 ms.
        if (System.currentTimeMillis() - notified > 800) {
            getSystemService(NotificationManager::class.java)!!.notify(40, notification(message, progress))
            notified = System.currentTimeMillis()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        lastStartId = startId
        // When a job is running, only cancellation is requested here, and that job's cleanup stops
        // the service; with no job, the service stops at once.
        if (intent?.action == "cancel") {
            stopWork()
            if (!SubtitleJobs.running.get()) stopSelf()
            return START_NOT_STICKY
        }
        // Only one job runs at a time across the process; a start that arrives while the flag is
        // set is ignored.
        if (!SubtitleJobs.running.compareAndSet(false, true)) return START_NOT_STICKY
        // Matches local_id against non-audio entries only, so an audio item yields null.
        val video = VideoLibrary.videos.value.firstOrNull {
            it.id == intent?.getStringExtra("local_id") && !it.isAudio
        }
        val translating = intent?.action == "translate"
        val foregroundType = if (Build.VERSION.SDK_INT >= 35) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROCESSING else 1
        // A transcription request with no matching video releases the flag, briefly enters the
        // foreground (ignoring failure), then removes it and stops.
        if (!translating && video == null) {
            SubtitleJobs.running.set(false)
            runCatching {
                startForeground(40, notification("Подготовка…", null), foregroundType)
            }
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        // The Russian translation option applies only to transcription; the translate action
        // ignores it.
        val translateToRussian = !translating && intent?.getBooleanExtra("translate_to_russian", false) == true
        val language = intent?.getStringExtra("language") ?: "auto"
        // For translation, a missing subtitle_key extra becomes an empty key.
        key = if (translating) intent?.getStringExtra("subtitle_key").orEmpty() else video!!.subtitleKey
        // Cleared because a previous job's cancellation may have left it set.
        cancelled.set(false)
        // If entering the foreground fails, the job is reported as an error and the claimed flag
        // is released.
        try {
            startForeground(40, notification("Подготовка…", null), foregroundType)
        } catch (error: RuntimeException) {
            SubtitleJobs.running.set(false)
            SubtitleJobs.state.value = SubtitleJob(key, false, "Не удалось запустить фоновую обработку", null, true)
            stopSelf()
            return START_NOT_STICKY
        }
        status("Подготовка…")
        task = scope.launch {
            // nanoTime gives each job its own scratch directory.
            val workDirectory = File(cacheDir, "subtitle-work/${System.nanoTime()}")
            var wake: PowerManager.WakeLock? = null
            // Set once the original track is saved, so a later failure still reports that
            // subtitles were created.
            var translationCommitted = false
            try {
                if (!translating) WhisperNative.reset()
                wake = getSystemService(PowerManager::class.java)!!
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "YouTubeBlack:subtitles")
                    .apply { acquire(6 * 60 * 60 * 1000L) }
                if (!translating) {
                    status(if (SubtitleModel.ready(applicationContext)) "Проверка модели…" else "Загрузка модели…")
                    // The last callback stores the open download connection so stopWork can
                    // disconnect it.
                    val model = SubtitleModel.ensure(
                        applicationContext,
                        { cancelled.get() },
                        { percent: Int -> status("Загрузка модели…", percent) },
                        { connection = it }
                    )
                    // Both checks follow each long step because the blocking calls can return
                    // normally after cancellation was requested.
                    ensureActive()
                    if (cancelled.get()) throw CancellationException()
                    status("Подготовка звука…")
                    // check throws IllegalStateException if the directory is not created, and that
                    // is reported as a generic failure below.
                    check(workDirectory.mkdirs())
                    val audio = File(workDirectory, "audio.pcm")
                    decodeAudio(applicationContext, video!!, audio) { cancelled.get() }
                    ensureActive()
                    if (cancelled.get()) throw CancellationException()
                    status("Распознавание речи…", 0)
                    val subtitles = WhisperNative.transcribe(
                        model.absolutePath,
                        audio.absolutePath,
                        language,
                        Runtime.getRuntime().availableProcessors().coerceIn(1, 4),
                        object : WhisperNative.Progress {
                            override fun onProgress(percent: Int) = status("Распознавание речи…", percent)
                        }
                    )
                    ensureActive()
                    if (cancelled.get()) throw CancellationException()
                    SubtitleStore.save(key, String(subtitles, Charsets.UTF_8))
                    translationCommitted = true
                    if (translateToRussian) {
                        // The translation reads back the track just saved, rather than using the
                        // bytes in memory.
                        val originalTrack = SubtitleStore.file(key).readText()
                        val segments = CaptionParser.parse(originalTrack)
                        val translated = SubtitleTranslation.translate(segments, language, true) { message, percent -> status(message, percent) }
                        ensureActive()
                        if (cancelled.get()) throw CancellationException()
                        SubtitleStore.saveRussian(key, CaptionParser.webVtt(translated), originalTrack)
                    }
                } else {
                    val originalTrack = SubtitleStore.file(key).readText()
                    val segments = CaptionParser.parse(originalTrack)
                    val translated = SubtitleTranslation.translate(segments, language) { message, percent ->
                        status(message, percent)
                    }
                    ensureActive()
                    if (cancelled.get()) throw CancellationException()
                    SubtitleStore.saveRussian(key, CaptionParser.webVtt(translated), originalTrack)
                }
                // Success publishes a non-running state whose message depends on whether a Russian
                // track was produced.
                SubtitleJobs.state.value = SubtitleJob(
                    key,
                    false,
                    if (translating || translateToRussian) "Русские субтитры готовы" else "Субтитры готовы"
                )
            } catch (error: Throwable) {
                // Coroutine cancellation surfaces as a CancellationException, so it counts as
                // stopped alongside the flag.
                val stopped = cancelled.get() || error is CancellationException
                // Precedence: a saved original track comes first, then user stop, then
                // out-of-memory, then the error message cut to 300 characters.
                val message = when {
                    translationCommitted -> if (stopped) "Субтитры созданы. Перевод остановлен" else "Субтитры созданы. Не удалось перевести — повторите перевод"
                    stopped -> "Обработка остановлена"
                    error is OutOfMemoryError -> "Недостаточно памяти для распознавания"
                    else -> error.message?.take(300)?.let { "Не удалось обработать субтитры: $it" } ?: "Не удалось создать субтитры"
                }
                // Only failures that were not stops are flagged as errors.
                SubtitleJobs.state.value = SubtitleJob(key, false, message, error = !stopped)
            } finally {
                connection?.disconnect()
                connection = null
                workDirectory.deleteRecursively()
                wake?.let { if (it.isHeld) it.release() }
                // The flag is cleared on the main thread together with stopSelf, so the next start
                // is accepted and is not stopped by this cleanup.
                stopForeground(STOP_FOREGROUND_REMOVE)
                Handler(Looper.getMainLooper()).post {
                    SubtitleJobs.running.set(false)
                    // Passing the start id makes stopSelf apply only if no newer start has been
                    // delivered.
                    stopSelf(lastStartId)
                }
            }
        }
        return START_NOT_STICKY
    }

    /**
     * Called when the foreground service time limit is reached; the job is cancelled and the
     * service leaves the foreground and stops.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        stopWork()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Requests cancellation without blocking: it sets the flag, cancels the coroutine and native
     * transcription, and disconnects any open connection.
     */
    private fun stopWork() {
        cancelled.set(true)
        task?.cancel()
        runCatching { WhisperNative.cancel() }
        // The disconnect runs on its own daemon thread so it does not run on the caller's thread,
        // which is the main thread here.
        connection?.let { thread(name = "subtitle-cancel", isDaemon = true) { runCatching(it::disconnect) } }
    }

    override fun onDestroy() {
        stopWork()
        // Cancelled after stopWork so the scope accepts no further tasks once the service is gone.
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val channelId = "subtitles"

        @Throws(IOException::class)
        internal fun decodeAudio(context: Context, video: LocalVideo, output: File, cancelled: () -> Boolean) {
            SubtitleAudio.decode(context, video, output, cancelled)
        }
    }
}
