/*
 * Releases a VoiceVideoGate when the effect that owns it leaves composition or restarts.
 */
package ru.velvolor.youtubeblack

import androidx.compose.runtime.DisposableEffectResult

private class VoiceGateDisposable(
    private val gate: VoiceVideoGate,
) : DisposableEffectResult {
    override fun dispose() {
        gate.dispose()
    }
}
