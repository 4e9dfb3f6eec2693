/*
 * Tears a run down in a fixed order: it deletes the work directory and drops the archive entry
 * unless the run was published. It then releases a held wake lock and frees the active slot only
 * if this run still owns it. Finally it marks the run finished, releases it and reports success to
 * the service.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import android.os.PowerManager
import java.io.File
import kotlin.jvm.internal.Ref

/** Cleans up after an export run, releases its ownership and reports the outcome to the service. */
internal fun finishCommentVideoExport(
    work: File,
    published: Ref.BooleanRef,
    ctx: Context,
    run: CommentExportRun,
    wake: Ref.ObjectRef<PowerManager.WakeLock?>,
    service: CommentVideoExportService,
    id: String,
    startId: Int
) {
    work.deleteRecursively()
    if (!published.element) CommentVideoArchive.remove(ctx, run.id)
    if (wake.element?.isHeld == true) wake.element?.release()
    synchronized(CommentVideoExports) {
        if (CommentVideoExports.active === run) CommentVideoExports.active = null
    }
    run.finished.set(true)
    CommentVideoExports.release(run)
    service.finishService(id, startId, published.element)
}
