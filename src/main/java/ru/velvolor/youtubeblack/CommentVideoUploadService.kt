/*
 * Runs one comment-video upload at a time as a data-sync foreground service, so the process stays
 * alive during the upload. A start intent must carry an "upload_id" that
 * CommentExportFiles.validId accepts and that CommentVideoUploads reports as active. The service
 * then goes foreground with an indeterminate notification and launches CommentVideoUploads.execute
 * on an IO scope, passing itself and the start id. The notification's cancel action comes back
 * through onStartCommand. onTimeout and onDestroy both cancel the tracked upload, and finish tears
 * the service down only for the id it currently tracks.
 */
package ru.velvolor.youtubeblack

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.IBinder
import android.os.SystemClock

import androidx.core.app.NotificationCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** Keeps the process alive while a user is actually waiting for an upload. */
class CommentVideoUploadService : Service() {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope; the whole scope is cancelled
     * in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null
    private var id: String? = null
    /**
     * Elapsed-realtime milliseconds of the last posted progress update, used for throttling.
     */
    private var notified = 0L

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(CHANNEL, "Отправка видео", NotificationManager.IMPORTANCE_LOW)
        )
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * FLAG_UPDATE_CURRENT makes repeated calls with the same request code replace the extras of
     * the existing PendingIntent.
     */
    private fun open(): PendingIntent = PendingIntent.getActivity(
        this,
        NOTIFICATION,
        Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("show_comment_export", true),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    private fun notification(progress: Float?): Notification {
        // The id-based data URI makes intents for different uploads unequal under
        // Intent.filterEquals, so each upload gets its own cancel PendingIntent even though the
        // request code is shared.
        val cancelIntent = PendingIntent.getService(
            this,
            NOTIFICATION,
            Intent(this, CommentVideoUploadService::class.java)
                .setAction("cancel")
                .setData(Uri.parse("comment-upload:${id}"))
                .putExtra("upload_id", id),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val builder = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("Отправляем видео")
            .setContentText("Видео с комментариями")
            .setContentIntent(open())
            .setProgress(100, ((progress ?: 0f) * 100).toInt(), progress == null)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .addAction(0, "Отмена", cancelIntent)
        return builder.build()
    }

    internal fun progress(value: Float) {
        val now = SystemClock.elapsedRealtime()
        // Posts at most one update per 800 ms. With calls at 1000 and 1500 ms, the second is
        // dropped.
        if (now - notified < 800) return
        notified = now
        getSystemService(NotificationManager::class.java)!!
            .notify(NOTIFICATION, notification(value))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val newId = intent?.getStringExtra("upload_id")
        if (intent?.action == "cancel") {
            newId?.let(CommentVideoUploads::cancel)
            // The service stops only if no upload coroutine has been launched yet; otherwise the
            // running job is left to wind down.
            if (job == null) stopSelf()
            return START_NOT_STICKY
        }
        // A new start is ignored while the currently tracked upload is still active.
        if (job != null && CommentVideoUploads.isActive(id)) {
            return START_NOT_STICKY
        }
        if (!CommentExportFiles.validId(newId ?: "") ||
            !CommentVideoUploads.isActive(newId)
        ) {
            stopSelf()
            return START_NOT_STICKY
        }
        id = newId
        try {
            // If going foreground throws, the upload is cancelled, but the coroutine below is
            // still launched with the same id.
            startForeground(NOTIFICATION, notification(null), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } catch (_: RuntimeException) {
            CommentVideoUploads.cancel(newId!!)
        }
        // UNDISPATCHED starts execute on the calling thread until its first suspension, so job is
        // assigned only after that point.
        val activeJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            CommentVideoUploads.execute(this@CommentVideoUploadService, newId!!, startId)
        }
        job = activeJob
        return START_NOT_STICKY
    }

    internal fun finish(expected: String, startId: Int, success: Boolean = false, exportId: String = "") {
        // Calls for an id other than the tracked one are ignored. On success, a completion
        // notification is posted and any exception from it is swallowed.
        if (id != expected) return
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        if (success) runCatching {
            CommentVideoExports.postServerCompletion(
                applicationContext,
                exportId,
                NotificationCompat.Builder(this, CHANNEL)
                    .setSmallIcon(android.R.drawable.stat_sys_upload_done)
                    .setContentTitle("Видео на сервере")
                    .setContentText("Ссылка готова")
                    .setContentIntent(open())
                    .setAutoCancel(true)
                    .build(),
            )
        }
    }

    /**
     * The system calls this when the data-sync foreground time limit is reached.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        id?.let {
            CommentVideoUploads.cancel(it)
            finish(it, startId)
        }
    }

    override fun onDestroy() {
        // The upload is cancelled before the scope, so the tracked upload is told to stop before
        // its coroutine is torn down.
        id?.let(CommentVideoUploads::cancel)
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "comment-video-upload"
        const val COMPLETED = 75
        private const val NOTIFICATION = 74
    }
}
