/*
 * Turns a rendered, staged video into a published export. It re-checks the run and the prepared
 * input, syncs the staged file, builds the export record from the render result and stores it in
 * the archive. Then, under the CommentVideoExports lock, it sets the ready state. The `published`
 * flag is set only after that state is in place, and finishCommentVideoExport reads it to decide
 * whether to keep the archive entry.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import kotlin.jvm.internal.Ref

/** Syncs the staged file to disk, stores it in the archive and publishes the ready state. */
internal suspend fun finalizeCommentVideo(
    result: CommentVideoResult,
    run: CommentExportRun,
    prepared: Ref.ObjectRef<PreparedCommentVideo?>,
    staged: File,
    ctx: Context,
    published: Ref.BooleanRef
) {
    if (run.request.snapshot.isPrn) PrnAccess.requireAccess()
    val input = requireNotNull(prepared.element)
    input.checkCurrent()
    check(staged.isFile && staged.length() > 0L)
    // Opening in append mode leaves the contents intact, and the sync flushes the rendered bytes
    // to storage before the archive takes the file.
    FileOutputStream(staged, true).use { it.fd.sync() }
    run.control.guard()
    val record = CommentVideoExports.record(run).copy(
        durationMs = result.durationMs,
        size = staged.length(),
        width = result.width,
        height = result.height,
        timeline = result.timeline
    )
    // The store receives checkReady as a callback, which repeats the guard and the input currency
    // check, so a stopped or stale run can still be rejected during the store.
    val baseline =
        CommentVideoArchive.store(ctx, record, staged, consumeSource = true) {
            checkReady(run, prepared)
        }
    synchronized(CommentVideoExports) {
        run.control.guard()
        // Only the run still registered as active may publish; a superseded run fails here instead
        // of overwriting the newer run's state.
        check(CommentVideoExports.active === run)
        CommentVideoExports.readyRecord = record
        CommentVideoExports.displayRecord = record
        CommentVideoExports.retryRequest = null
        CommentVideoExports.current.value =
            CommentVideoExportState(
                id = run.id,
                title = record.title,
                stage = CommentVideoExportStage.Ready,
                progress = 1f,
                output = baseline,
                durationMs = result.durationMs,
                timeline = result.timeline,
                isPrn = record.isPrn
            )
        // This is set inside the lock after the ready state, so a run that failed anywhere earlier
        // is cleaned up as unpublished.
        published.element = true
    }
    // A failed write is ignored, while a failure in clearIf on the next line propagates to the
    // caller.
    runCatching { CommentVideoExports.files!!.write(record, true) }
    CommentVideoExports.files!!.clearIf(run.id, false)
    VideoLibrary.refresh()
}

private fun checkReady(
    run: CommentExportRun,
    prepared: Ref.ObjectRef<PreparedCommentVideo?>
) {
    run.control.guard()
    requireNotNull(prepared.element).checkCurrent()
}
