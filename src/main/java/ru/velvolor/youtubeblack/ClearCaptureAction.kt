/*
 * Wraps clearing of one captured voice file as a suspend action that takes a coroutine scope.
 */
package ru.velvolor.youtubeblack

import kotlinx.coroutines.CoroutineScope

internal class ClearCaptureAction(
    private val recovery: VoiceCaptureRecovery,
    private val capture: CapturedVoiceFile
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        recovery.clear(capture)
    }
}
