/*
 * Private suspend action that clears one captured voice file through the recovery object and
 * leaves the scope unused.
 */
package ru.velvolor.youtubeblack

import kotlinx.coroutines.CoroutineScope

private class ForgetCaptureAction(
    private val recovery: VoiceCaptureRecovery,
    private val capture: CapturedVoiceFile
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        recovery.clear(capture)
    }
}
