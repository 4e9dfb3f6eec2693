/*
 * Runs at most one background upload at a time, sending an exported comment video to the server,
 * and keeps that run in the single active slot guarded by this object's lock. start reserves the
 * export, records the start and launches a foreground service that carries the run id. The service
 * then calls execute, which claims the run once, uploads with progress and cancel callbacks, and
 * records the result. cancel and cancelExport only flag the run and cancel its coroutine. finish
 * then releases the shared transfer state and moves the queue on.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.os.PowerManager
import androidx.core.content.ContextCompat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

internal object CommentVideoUploads {
    /**
     * SupervisorJob keeps a failed launch, such as the upload starter or the PRN monitor, from
     * cancelling the scope for later runs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Set by start and cleared by finish; start refuses while it is set, which limits uploads to
     * one at a time.
     */
    private var active: CommentVideoUploadRun? = null

    /**
     * Returns false when a run is already active or beginUpload gives nothing; otherwise it
     * returns true before the service has started, so later failures show up only through finish.
     */
    @Synchronized
    fun start(context: Context): Boolean {
        if (active != null) return false
        val capture = CommentVideoExports.beginUpload() ?: return false
        val run = CommentVideoUploadRun(capture)
        active = run
        scope.launch {
            try {
                CommentVideoExports.persistUploadStarted(capture)
                ContextCompat.startForegroundService(
                    context.applicationContext,
                    Intent(context, CommentVideoUploadService::class.java).putExtra("upload_id", run.id)
                )
            } catch (_: Exception) {
                // Once execute has claimed the run, it owns the cleanup; because released lets
                // only the first finish through, finishing here would drop execute's own result.
                if (!run.claimed.get()) {
                    finish(context.applicationContext, run, "Откройте приложение и повторите отправку")
                }
            }
        }
        return true
    }

    @Synchronized
    fun cancel(id: String? = null) {
        val run = active ?: return
        if (id != null && run.id != id) return
        run.cancelled.set(true)
        run.job?.cancel()
    }

    /**
     * Same as cancel, but the run is matched by its export id (capture.id) instead of the run id.
     */
    @Synchronized
    internal fun cancelExport(exportId: String) {
        val run = active ?: return
        if (run.capture.id != exportId) return
        run.cancelled.set(true)
        run.job?.cancel()
    }

    @Synchronized
    internal fun isActive(id: String?): Boolean = active?.id == id && active != null

    /**
     * compareAndSet lets the claim succeed only once per run, so a repeated service start with the
     * same id gets null.
     */
    @Synchronized
    private fun claim(id: String): CommentVideoUploadRun? =
        active?.takeIf { it.id == id && it.claimed.compareAndSet(false, true) }

    /**
     * released lets this body run at most once per run, whichever caller gets here first; the slot
     * is cleared only if it still holds this run.
     */
    private fun finish(context: Context, run: CommentVideoUploadRun, error: String) {
        if (!run.released.compareAndSet(false, true)) return
        CommentVideoExports.uploadFinished(run.capture, error)
        synchronized(this) { if (active === run) active = null }
        StorageActivity.videoClosed()
        VideoLibrary.transferBusy.set(false)
        ServerTransferQueue.advance()
        DownloadService.kick(context)
    }

    internal suspend fun execute(service: CommentVideoUploadService, id: String, startId: Int) {
        val run = claim(id)
        // An unclaimable id ends the service start at once, without touching the shared state.
        if (run == null) {
            service.finish(id, startId)
            return
        }
        // Stored so cancel, cancelExport and the PRN monitor can cancel this coroutine.
        run.job = currentCoroutineContext()[Job]
        val capture = run.capture
        var error = ""
        var success = false
        var wakeLock: PowerManager.WakeLock? = null
        var prnMonitor: Job? = null
        try {
            if (capture.isPrn) {
                PrnAccess.requireAccess(true)
                // Re-checks PRN access periodically and stops the upload once it is lost.
                prnMonitor = scope.launch {
                    while (isActive) {
                        delay(15_000)
                        try {
                            PrnAccess.requireAccess(true)
                        } catch (exception: CancellationException) {
                            // Rethrown so that cancelling the monitor in finally ends the loop,
                            // instead of being treated as lost access.
                            throw exception
                        } catch (_: Exception) {
                            run.cancelled.set(true)
                            run.job?.cancel()
                            break
                        }
                    }
                }
            }
            // yield lets a pending cancel take effect; check then throws IllegalStateException if
            // the flag was set before the claim, and the catch maps that to the stopped message.
            yield()
            check(!run.cancelled.get())
            val wake = service.getSystemService(PowerManager::class.java)!!
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "YouTubeBlack:comment-upload")
            // 6 * 60 * 60 * 1000 = 21,600,000 ms, so the lock expires after six hours at most.
            wake.acquire(6 * 60 * 60 * 1000L)
            wakeLock = wake
            var width = capture.width
            var height = capture.height
            // Zero or negative dimensions are read from the file's metadata instead; a missing or
            // non-numeric value becomes 0.
            if (width <= 0 || height <= 0) {
                val retriever = MediaMetadataRetriever()
                try {
                    retriever.setDataSource(capture.file.absolutePath)
                    width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                        ?.toIntOrNull() ?: 0
                    height =
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                            ?.toIntOrNull() ?: 0
                } finally {
                    retriever.release()
                }
            }
            // Keeps at most 205 characters of the title and appends a suffix chosen by the
            // timeline; for example, "Clip" with an empty timeline becomes "Clip — фрагмент".
            val title = capture.title.take(205) +
                if (capture.timeline.isEmpty()) " — фрагмент" else " — с комментариями"
            val result = CommentVideoServerUpload.upload(
                capture.auth,
                capture.id,
                capture.file,
                title,
                capture.durationMs,
                width,
                height,
                { CommentVideoExports.uploadCurrent(capture) },
                { run.cancelled.get() },
                { progress ->
                    CommentVideoExports.uploadProgress(capture, progress)
                    service.progress(progress)
                },
                capture.timeline,
                capture.isPrn,
                capture.sourceUrl,
                capture.sourceId,
                capture.parentRemoteId
            )
            // A cancel, or uploadCurrent returning false after the upload, throws here so uploaded
            // is never recorded for that result.
            currentCoroutineContext().ensureActive()
            check(!run.cancelled.get() && CommentVideoExports.uploadCurrent(capture))
            CommentVideoExports.uploaded(capture, result)
            success = true
            if (capture.isPrn) CloudLibrary.refreshPrnNow() else CloudLibrary.refreshNow()
        } catch (exception: Exception) {
            // Failures are reported through the export state, not rethrown.
            error = if (run.cancelled.get() || exception is CancellationException) {
                "Отправка остановлена. Можно продолжить"
            } else when {
                exception is ServerApiException && exception.status == 401 ->
                    "Войдите в аккаунт сервера снова"
                exception.message == "Обновите сервер для отправки видео с комментариями" -> exception.message!!
                else -> "Не удалось отправить. Попробуйте ещё раз"
            }
        } finally {
            prnMonitor?.cancel()
            // NonCancellable lets the cleanup run even in a cancelled coroutine; error is still
            // empty on success.
            withContext(NonCancellable + Dispatchers.IO) {
                wakeLock?.let { wake -> if (wake.isHeld) wake.release() }
                finish(service.applicationContext, run, error)
                service.finish(id, startId, success, capture.id)
            }
        }
    }
}
