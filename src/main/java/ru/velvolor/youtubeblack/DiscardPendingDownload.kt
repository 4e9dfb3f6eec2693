/*
 * A no-argument callback that removes one pending download through PendingDownloads.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import android.widget.Toast

internal class DiscardPendingDownload(
    private val pending: DownloadState,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // The user sees a short toast only when discard returns false.
        if (!PendingDownloads.discard(pending.downloadId)) {
                Toast.makeText(context, "Не удалось удалить передачу", Toast.LENGTH_SHORT).show()
            }
    }
}
