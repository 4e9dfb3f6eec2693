/*
 * Reacts to each account change. An active export whose request snapshot is no longer current is
 * stopped. Otherwise, a displayed result that no longer matches is dropped and shown state and
 * visibility are reset. When nothing is active and the current state id is blank, saved exports
 * are restored and cleaned. Shared fields are touched under the CommentVideoExports lock, but stop
 * and restore run outside it.
 */
package ru.velvolor.youtubeblack

import kotlinx.coroutines.flow.FlowCollector

internal object CommentVideoExportWatcher :
    FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        // Copies the active run under the lock, then acts on the local copy.
        val currentRun = synchronized(CommentVideoExports) {
            CommentVideoExports.active
        }
        if (currentRun != null && !currentRun.request.snapshot.isCurrent()) {
            currentRun.control.stop(CommentExportStop.Identity)
            synchronized(CommentVideoExports) {
                CommentVideoExports.retryRequest = null
                CommentVideoExports.current.value = CommentVideoExportState()
                CommentVideoExports.visible.value = false
                CommentVideoExports.requestedVisible = false
            }
        } else {
            synchronized(CommentVideoExports) {
                // Drop a displayed result that no longer belongs to the current account
                val record = CommentVideoExports.displayRecord
                if (record != null && !CommentVideoExports.matchesNow(record)) {
                    CommentVideoExports.current.value = CommentVideoExportState()
                    CommentVideoExports.readyRecord = null
                    CommentVideoExports.displayRecord = null
                    CommentVideoExports.retryRequest = null
                    CommentVideoExports.visible.value = false
                    CommentVideoExports.requestedVisible = false
                }
            }
        }
        // Idle is checked after the resets above, so a result cleared in this emission can lead
        // straight to restoreAndClean.
        val idle = synchronized(CommentVideoExports) {
            CommentVideoExports.active == null &&
                CommentVideoExports.current.value.id.isBlank()
        }
        if (idle) {
            CommentVideoExports.restoreAndClean()
        }
    }
}
