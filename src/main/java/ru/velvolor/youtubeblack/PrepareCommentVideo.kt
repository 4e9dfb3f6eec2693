/*
 * Runs the first export stage and stores the prepared inputs in the shared holder that
 * renderCommentVideo and finalizeCommentVideo later read. Preparation polls a cancellation
 * callback that turns true once the run is cancelled or its snapshot is no longer current.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import java.io.File
import kotlin.jvm.internal.Ref

/** Prepares the video inputs for one export run. */
internal suspend fun prepareCommentVideo(
    prepared: Ref.ObjectRef<PreparedCommentVideo?>,
    ctx: Context,
    run: CommentExportRun,
    work: File,
    service: CommentVideoExportService
) {
    prepared.element = CommentVideoInputs.prepare(
        ctx,
        run.request.snapshot,
        work,
        run.request.choice.includeVoice,
        run.request.choice.includeText,
        cancelled = { isPreparationCancelled(run) },
        onProgress = { progress -> reportPreparing(run, service, progress) },
        trim = run.request.choice.trim
    )
}

private fun isPreparationCancelled(run: CommentExportRun): Boolean =
    run.control.cancelled.get() || !run.request.snapshot.isCurrent()

private fun reportPreparing(
    run: CommentExportRun,
    service: CommentVideoExportService,
    progress: Float
) {
    // Preparation fills the first 15% of overall progress; for example, a stage progress of 0.5 is
    // reported as 0.075.
    CommentVideoExports.update(run, CommentVideoExportStage.Preparing, progress * 0.15f)
    service.progress("Подготовка", progress * 0.15f)
}
