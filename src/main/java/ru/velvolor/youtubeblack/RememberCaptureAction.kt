/*
 * Suspend action that passes one captured voice file to the recovery object's remember call and
 * leaves the scope unused.
 */
package ru.velvolor.youtubeblack

import kotlinx.coroutines.CoroutineScope

internal class RememberCaptureAction(
    private val recovery: VoiceCaptureRecovery,
    private val capture: CapturedVoiceFile
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        recovery.remember(capture)
    }
}
