/*
 * A no-argument callback that marks one pending download as prioritized in PendingDownloads and
 * gives selection haptic feedback.
 */
package ru.velvolor.youtubeblack

import android.content.Context

internal class PrioritizePendingDownload(
    private val pending: DownloadState,
    private val feedback: UiHaptics,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        PendingDownloads.prioritize(pending.downloadId)
            feedback.selection()
            // The service is kicked last, after the priority change has been recorded.
            DownloadService.kick(context)
    }
}
