/*
 * Ties an export request to its id, a control and three atomic flags.
 */
package ru.velvolor.youtubeblack

import java.util.concurrent.atomic.AtomicBoolean

internal class CommentExportRun(
    val id: String,
    val request: CommentExportRequest
) {
    /**
     * The lambda queries the snapshot's currency afresh each time it runs.
     */
    val control = CommentExportControl { request.snapshot.isCurrent() }
    val released = AtomicBoolean(false)
    val claimed = AtomicBoolean(false)
    val finished = AtomicBoolean(false)
}
