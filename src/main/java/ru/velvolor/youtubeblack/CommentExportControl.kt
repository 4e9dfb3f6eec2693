/*
 * Coordinates stopping one comment export: stop records a reason, raises the cancelled flag and
 * cancels any attached job, while guard, called by export code, throws CancellationException once
 * the identity check fails or a stop happened.
 */
package ru.velvolor.youtubeblack

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.Job

internal class CommentExportControl(private val identityCurrent: () -> Boolean) {
    val cancelled = AtomicBoolean(false)
    val reason = AtomicReference(CommentExportStop.None)
    @Volatile var job: Job? = null

    fun stop(why: CommentExportStop) {
        // Only the first reason sticks; later stops leave it unchanged.
        reason.compareAndSet(CommentExportStop.None, why)
        cancelled.set(true)
        job?.cancel()
    }

    fun guard() {
        if (!identityCurrent()) {
            stop(CommentExportStop.Identity)
            throw CancellationException("Export identity changed")
        }
        if (cancelled.get()) throw CancellationException("Export stopped")
    }
}
