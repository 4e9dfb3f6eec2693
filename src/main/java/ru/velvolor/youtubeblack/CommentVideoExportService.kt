/*
 * Runs one comment-video export at a time as a foreground service and shows its progress in an
 * ongoing notification. onStartCommand checks the export id, moves the service to the foreground
 * and launches CommentVideoExports.execute on an IO scope. The export then calls back into
 * progress and finishService. The notification's cancel action comes back through onStartCommand
 * with the CANCEL action. exportId records which export owns the service, and onTimeout and
 * onDestroy stop that export.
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
import android.os.Build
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

class CommentVideoExportService : Service() {

    companion object {

        private const val CHANNEL =

            "comment-video-export"

        private const val NOTIFICATION =

            72

        /**
         * This differs from NOTIFICATION, so the ready notice's PendingIntent stays separate from
         * the progress one. Intent.filterEquals ignores extras, so with a shared request code
         * FLAG_UPDATE_CURRENT would overwrite the other intent's export id.
         */
        const val COMPLETED_NOTIFICATION = 73

        private const val CANCEL =

            "cancel_comment_export"

    }

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope. onDestroy cancels the
     * whole scope.
     */
    private val scope = CoroutineScope(

        SupervisorJob() +

            Dispatchers.IO

    )

    private var exportId: String? = null

    private var job: Job? = null

    private var lastNotify = 0L

    override fun onCreate() {

        super.onCreate()

        // Creating an existing channel again does not reset its settings. The channel must exist
        // before startForeground posts to it.
        getSystemService(

            NotificationManager::class.java

        )!!.createNotificationChannel(

            NotificationChannel(

                CHANNEL,

                "Видео с комментариями",

                NotificationManager.IMPORTANCE_LOW

            )

        )

    }

    /**
     * Takes the id as a parameter because finishService may post it for an export that no longer
     * matches exportId.
     */
    private fun completedNotification(

        completedId: String

    ): Notification {

        val open = PendingIntent.getActivity(

            this,

            COMPLETED_NOTIFICATION,

            Intent(

                this,

                MainActivity::class.java

            ).addFlags(

                Intent.FLAG_ACTIVITY_CLEAR_TOP or

                    Intent.FLAG_ACTIVITY_SINGLE_TOP

            )

                .putExtra(

                    "show_comment_export",

                    true

                )

                .putExtra(

                    "comment_export_id",

                    completedId

                ),

            PendingIntent.FLAG_IMMUTABLE or

                PendingIntent.FLAG_UPDATE_CURRENT

        )

        return NotificationCompat.Builder(

            this,

            CHANNEL

        )

            .setSmallIcon(

                android.R.drawable.ic_menu_edit

            )

            .setContentTitle(

                "Видео готово"

            )

            .setContentText(

                "Нажмите для просмотра"

            )

            .setContentIntent(open)

            .setAutoCancel(true)

            .setOnlyAlertOnce(true)

            .build()

    }

    /**
     * Both intents are rebuilt on every call, and FLAG_UPDATE_CURRENT refreshes their extras in
     * place.
     */
    private fun notification(

        message: String,

        progress: Float?

    ): Notification {

        val open = PendingIntent.getActivity(

            this,

            NOTIFICATION,

            Intent(

                this,

                MainActivity::class.java

            ).addFlags(

                Intent.FLAG_ACTIVITY_CLEAR_TOP or

                    Intent.FLAG_ACTIVITY_SINGLE_TOP

            )

                .putExtra(

                    "show_comment_export",

                    true

                )

                .putExtra(

                    "comment_export_id",

                    exportId

                ),

            PendingIntent.FLAG_IMMUTABLE or

                PendingIntent.FLAG_UPDATE_CURRENT

        )

        // The data URI carries the export id, so cancel intents for different exports count as
        // distinct PendingIntents. onStartCommand reads the extra to choose which export to stop.
        val cancel = PendingIntent.getService(

            this,

            NOTIFICATION,

            Intent(

                this,

                CommentVideoExportService::class.java

            ).setAction(

                CANCEL

            ).setData(

                Uri.parse("comment-export:${exportId ?: ""}")

            ).putExtra(

                "comment_export_id",

                exportId

            ),

            PendingIntent.FLAG_IMMUTABLE or

                PendingIntent.FLAG_UPDATE_CURRENT

        )

        // A null progress gives an indeterminate bar. Otherwise the fraction is scaled and
        // truncated, so 0.427 shows as 42 of 100.
        return NotificationCompat

            .Builder(this, CHANNEL)

            .setSmallIcon(

                android.R.drawable.ic_menu_edit

            )

            .setContentTitle(

                "Видео с комментариями"

            )

            .setContentText(

                message

            )

            .setContentIntent(open)

            .setOngoing(true)

            .setOnlyAlertOnce(true)

            .setProgress(

                100,

                ((progress ?: 0f) * 100)

                    .toInt(),

                progress == null

            )

            .addAction(

                0,

                "Отмена",

                cancel

            )

            .build()

    }

    /**
     * Updates that arrive too soon are dropped, not queued, so a closely following final message
     * may never show.
     */
    internal fun progress(

        message: String,

        value: Float?

    ) {

        // For example, with lastNotify at 10000, a call at 10500 returns early. A call at 10900
        // posts and sets lastNotify to 10900.
        val now =

            SystemClock.elapsedRealtime()

        // Throttle notification updates to at most one per 800 ms.
        if (

            now - lastNotify < 800

        ) return

        lastNotify = now

        getSystemService(

            NotificationManager::class.java

        )!!.notify(

            NOTIFICATION,

            notification(

                message,

                value

            )

        )

    }

    override fun onStartCommand(

        intent: Intent?,

        flags: Int,

        startId: Int

    ): Int {

        val id =

            intent?.getStringExtra(

                "comment_export_id"

            )

        // Cancel is checked before the running-job test, so it works during an export. With no
        // job, nothing else would stop the service.
        if (

            intent?.action == CANCEL

        ) {

            CommentVideoExports.stop(

                id,

                CommentExportStop.User

            )

            if (job == null) stopSelf()

            return START_NOT_STICKY

        }

        // A repeated start while the current export is active is ignored, so there is only one job
        // and one notification.
        if (

            job != null &&

            CommentVideoExports.isActive(

                exportId

            )

        ) return START_NOT_STICKY

        // A missing id is passed to validId as an empty string. An invalid or inactive id ends the
        // service without starting work.
        if (

            !CommentExportFiles.validId(

                id ?: ""

            ) ||

            !CommentVideoExports.isActive(

                id

            )

        ) {

            stopSelf()

            return START_NOT_STICKY

        }

        // This must be set first, because the notification's intents carry it.
        exportId = id

        try {

            // Android 15 and later use the media-processing type; older versions use data sync.
            startForeground(

                NOTIFICATION,

                notification(

                    "Подготовка",

                    null

                ),

                if (

                    Build.VERSION.SDK_INT >=

                    Build.VERSION_CODES.VANILLA_ICE_CREAM

                ) ServiceInfo

                    .FOREGROUND_SERVICE_TYPE_MEDIA_PROCESSING

                else ServiceInfo

                    .FOREGROUND_SERVICE_TYPE_DATA_SYNC

            )

            // UNDISPATCHED runs execute on this thread until it first suspends.
            job = scope.launch(

                start = CoroutineStart.UNDISPATCHED

            ) {

                CommentVideoExports.execute(

                    this@CommentVideoExportService,

                    id!!,

                    startId

                )

            }

        } catch (

            _: RuntimeException

        ) {

            // If startForeground throws, the export is marked Interrupted, and execute is still
            // launched with the same id and startId.
            CommentVideoExports.stop(

                id,

                CommentExportStop.Interrupted

            )

            job = scope.launch(

                start = CoroutineStart.UNDISPATCHED

            ) {

                CommentVideoExports.execute(

                    this@CommentVideoExportService,

                    id!!,

                    startId

                )

            }

        }

        return START_NOT_STICKY

    }

    /**
     * Stops the service only while expectedId is still exportId, so a late finish cannot end a
     * newer export. The ready notice is posted whether or not the ids match, and runCatching
     * swallows any failure in posting it.
     */
    internal fun finishService(

        expectedId: String?,

        startId: Int,

        notifyReady: Boolean =

            false

    ) {

        if (

            exportId == expectedId

        ) {

            stopForeground(

                STOP_FOREGROUND_REMOVE

            )

            stopSelf()

        }

        if (

            notifyReady &&

            expectedId != null

        ) runCatching {

            CommentVideoExports.postCompletion(

                applicationContext,

                expectedId,

                completedNotification(

                    expectedId

                )

            )

        }

    }

    /**
     * The system calls this when the foreground type's time limit runs out. The export is stopped
     * as Timeout before teardown.
     */
    override fun onTimeout(

        startId: Int,

        fgsType: Int

    ) {

        CommentVideoExports.stop(

            exportId,

            CommentExportStop.Timeout

        )

        finishService(

            exportId,

            startId

        )

    }

    /**
     * The recorded export is marked Interrupted before the scope is cancelled, which also cancels
     * the running coroutine.
     */
    override fun onDestroy() {

        CommentVideoExports.stop(

            exportId,

            CommentExportStop.Interrupted

        )

        scope.cancel()

        super.onDestroy()

    }

    override fun onBind(

        intent: Intent?

    ): IBinder? = null

}
