/*
 * Pairs one upload capture with a fresh random UUID, the coroutine job running it, and three
 * atomic flags readable and settable across threads.
 */
package ru.velvolor.youtubeblack

import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Job

internal class CommentVideoUploadRun(val capture: CommentVideoUploadCapture) {
    @Volatile
    var job: Job? = null
    val id: String = UUID.randomUUID().toString()
    val cancelled: AtomicBoolean = AtomicBoolean(false)
    val claimed: AtomicBoolean = AtomicBoolean(false)
    val released: AtomicBoolean = AtomicBoolean(false)
}
