/*
 * Calls onEnd at most once, with the first caller's resume flag, even across threads.
 */
package ru.velvolor.youtubeblack

import java.util.concurrent.atomic.AtomicBoolean

class VoiceRecordingEnd(private val onEnd: (Boolean) -> Unit) {
    private val ended = AtomicBoolean()
    fun finish(resume: Boolean) {
        if (ended.compareAndSet(false, true)) onEnd(resume)
    }
}
