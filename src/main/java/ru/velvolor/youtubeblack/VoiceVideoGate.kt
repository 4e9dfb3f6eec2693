/*
 * Pauses video during a voice recording and can restore it afterward. begin returns the clamped
 * start position, remembers whether playback was wanted, and then pauses. finish resumes only when
 * playback was wanted, the caller asks for it, the gate is not disposed, and canResume agrees.
 */
package ru.velvolor.youtubeblack

class VoiceVideoGate(
    private val positionMs: () -> Long,
    private val wantsPlay: () -> Boolean,
    private val pause: () -> Unit,
    private val play: () -> Unit,
    private val canResume: () -> Boolean
) {
    private var active = false
    private var disposed = false
    private var restorePlayback = false

    fun begin(): Long {
        check(!disposed && !active)
        // The position is clamped to seven days, which is 604800000 ms.
        val startPositionMs = positionMs().coerceIn(0L, 7L * 24L * 60L * 60L * 1_000L)
        restorePlayback = wantsPlay()
        active = true
        try {
            pause()
        } catch (failure: Exception) {
            active = false
            restorePlayback = false
            throw failure
        }
        return startPositionMs
    }

    fun finish(resume: Boolean) {
        if (!active) return
        val shouldResume = restorePlayback && resume && !disposed && canResume()
        active = false
        restorePlayback = false
        if (shouldResume) play()
    }

    /**
     * After dispose, finish never resumes and begin throws.
     */
    fun dispose() {
        disposed = true
        active = false
        restorePlayback = false
    }
}
