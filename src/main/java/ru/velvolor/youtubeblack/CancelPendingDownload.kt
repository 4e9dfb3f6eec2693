/*
 * A no-argument callback that asks DownloadService to cancel one pending download.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import android.content.Intent

internal class CancelPendingDownload(
    private val context: Context,
    private val pending: DownloadState,
) : () -> Unit {
    override fun invoke() {
        // The request travels as an intent through startService and carries only the download id.
        context.startService(Intent(context, DownloadService::class.java)
                .setAction("cancel").putExtra("id", pending.downloadId))
    }
}
