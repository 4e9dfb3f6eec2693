/*
 * Suspend block that deletes the session snapshot's file and then, holding the runtime gate, drops
 * the process id, lowers the active count and tries the pending update install.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

internal class ExecuteCleanup(
    private val session: YoutubeSession.Snapshot?,
    private val processId: String,
    private val context: Context,
) : suspend (CoroutineScope) -> Boolean? {
    override suspend fun invoke(scope: CoroutineScope): Boolean? {
        return try {
            // Yields null when there is no session or no file; otherwise it yields the result of
            // delete.
            session?.file?.delete()
        } finally {
            // In finally, so this bookkeeping still runs if deletion throws.
            YoutubeDownloadRuntime.gate.withLock {
                YoutubeDownloadRuntime.processIds.remove(processId)
                YoutubeDownloadRuntime.activeExecutions -= 1
                // Runs after the decrement and under the same lock, so it sees the lowered count.
                YoutubeDownloadRuntime.installPendingUpdateLocked(context.applicationContext)
            }
        }
    }
}
