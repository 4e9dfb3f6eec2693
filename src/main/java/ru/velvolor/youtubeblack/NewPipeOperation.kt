/*
 * Tracks cancellation of one extraction: cancel sets a flag and aborts the currently registered
 * HTTP call, and checkActive throws CancellationException once the flag is set.
 */
package ru.velvolor.youtubeblack

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import okhttp3.Call

internal class NewPipeOperation {
    private val cancelled = AtomicBoolean(false)
    private val activeCall = AtomicReference<Call?>()

    fun checkActive() {
        if (cancelled.get()) throw CancellationException("NewPipe extraction cancelled")
    }

    fun register(call: Call) {
        activeCall.set(call)
        // The flag is checked after the call is stored, so a cancel that races with registration
        // still aborts this call and throws.
        if (cancelled.get()) {
            call.cancel()
            checkActive()
        }
    }

    fun release(call: Call) {
        activeCall.compareAndSet(call, null)
    }

    fun cancel() {
        cancelled.set(true)
        activeCall.get()?.cancel()
    }
}
