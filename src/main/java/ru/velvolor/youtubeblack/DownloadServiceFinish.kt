/*
 * Stops the service after an operation and restarts it for the next queued download unless it is
 * closing.
 */
package ru.velvolor.youtubeblack

import android.app.Service

fun DownloadService.finishOperation() {
    operation = null
    stopForeground(Service.STOP_FOREGROUND_REMOVE)
    stopSelf()
    if (!closing && PendingDownloads.nextQueued() != null) DownloadService.kick(applicationContext)
}
