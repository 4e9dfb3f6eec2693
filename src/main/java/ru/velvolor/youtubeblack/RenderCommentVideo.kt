/*
 * Renders the prepared input into the staged file and returns the render result that
 * finalizeCommentVideo consumes. Progress continues from 0.15 to 1.0. The input is re-validated
 * before rendering, on each progress report and once more after rendering, and cancellation also
 * triggers when the source changes.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import java.io.File
import kotlin.jvm.internal.Ref

/** Renders the prepared inputs into the staged file, reporting progress. */
internal suspend fun renderCommentVideo(
    run: CommentExportRun,
    prepared: Ref.ObjectRef<PreparedCommentVideo?>,
    ctx: Context,
    staged: File,
    work: File,
    service: CommentVideoExportService
): CommentVideoResult {
    if (run.request.snapshot.isPrn) PrnAccess.requireAccess()
    val input = requireNotNull(prepared.element)
    input.checkCurrent()
    CommentVideoExports.update(run, CommentVideoExportStage.Rendering, 0.15f)
    // The check in `also` runs after rendering finishes, so a result built from input that went
    // stale mid-render is not returned normally.
    return CommentVideoRenderer.render(
        ctx,
        input.input,
        staged,
        work,
        cancelled = { isRenderCancelled(run, input) },
        onProgress = { progress -> reportRendering(input, run, service, progress) }
    ).also { input.checkCurrent() }
}

private fun isRenderCancelled(
    run: CommentExportRun,
    input: PreparedCommentVideo
): Boolean =
    run.control.cancelled.get() || !input.isCurrent || !input.sourceUnchanged()

private fun reportRendering(
    input: PreparedCommentVideo,
    run: CommentExportRun,
    service: CommentVideoExportService,
    progress: Float
) {
    input.checkCurrent()
    // Rendering fills the remaining 85%; for example, a stage progress of 0.5 gives 0.15 + 0.425 =
    // 0.575, and 1.0 gives exactly 1.0.
    CommentVideoExports.update(run, CommentVideoExportStage.Rendering, 0.15f + progress * 0.85f)
    service.progress("Создаём видео", 0.15f + progress * 0.85f)
}
