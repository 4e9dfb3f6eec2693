/*
 * Wraps the server install in a foreground service. Each start creates a low-importance
 * notification channel, builds an ongoing notification that opens MainActivity, and promotes the
 * service to the foreground with it. It then hands control to ServerInstaller.run. Both that
 * callback and onTimeout remove the notification and stop the service.
 */
package ru.velvolor.youtubeblack

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder

import androidx.core.app.NotificationCompat

/**
 * Держит установку сервера в foreground-сервисе с уведомлением; когда
 * [ServerInstaller] заканчивает работу, сервис снимает уведомление и останавливается.
 */
class ServerInstallService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The channel id given here must match the one passed to the builder below, or the
        // notification has no channel to post to.
        val manager = getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(
            NotificationChannel(
                "server-install",
                "Установка сервера",
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
        val openApp = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(this, "server-install")
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("Установка сервера")
            .setContentText("Настройка VPS продолжается")
            .setContentIntent(openApp)
            .setOngoing(true)
            .build()
        // startForeground has to be called soon after the service is started in the foreground.
        // The data-sync type must also be declared for this service in the manifest.
        startForeground(1507, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        ServerInstaller.run {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
        // При убийстве процесса сервис не перезапускается сам.
        return START_NOT_STICKY
    }

    /**
     * The system calls this when the data-sync time limit runs out, and the service must stop at
     * once. It uses the same teardown as the completion callback.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }
}
