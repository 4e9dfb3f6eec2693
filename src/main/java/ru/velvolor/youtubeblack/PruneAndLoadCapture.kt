/*
 * Suspend action that first prunes old orphans, then returns whatever capture the recovery object
 * loads, which may be null.
 */
package ru.velvolor.youtubeblack

import kotlinx.coroutines.CoroutineScope

internal class PruneAndLoadCapture(
    private val recovery: VoiceCaptureRecovery
) : suspend (CoroutineScope) -> CapturedVoiceFile? {
    override suspend fun invoke(scope: CoroutineScope): CapturedVoiceFile? {
        recovery.pruneOldOrphans()
        return recovery.load()
    }
}
