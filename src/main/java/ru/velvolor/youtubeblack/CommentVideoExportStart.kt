/*
 * Starts a comment video export by replacing stored files with this run's record, checking the
 * run's control, then launching the foreground service with the run id. Any throw along the way
 * ends in failStartup.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

internal fun startCommentVideoExport(
    run: CommentExportRun,
    context: Context
) {
    try {
        // A null store throws on !! and reaches failStartup.
        CommentVideoExports.files!!.clear(true)
        CommentVideoExports.files!!.write(
            CommentVideoExports.record(run),
            false
        )
        // A throw from guard skips the service launch.
        run.control.guard()
        ContextCompat.startForegroundService(
            context.applicationContext,
            Intent(
                context,
                CommentVideoExportService::class.java
            ).putExtra(
                "comment_export_id",
                run.id
            )
        )
    } catch (e: Throwable) {
        CommentVideoExports.failStartup(run)
    }
}
