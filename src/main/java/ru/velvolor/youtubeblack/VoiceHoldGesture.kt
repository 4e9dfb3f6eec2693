package ru.velvolor.youtubeblack

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import kotlin.math.abs

/**
 * Tracks a single press of the voice button: the press starts or saves a recording, a drag to the
 * left cancels it, a drag upwards locks it, and releasing an unlocked hold saves it.
 */
internal class VoiceHoldGesture(
    private val isRecording: () -> Boolean,
    private val onSave: () -> Unit,
    private val canStart: () -> Boolean,
    private val onStart: () -> Unit,
    private val isLocked: () -> Boolean,
    private val onInterrupted: () -> Unit,
    private val onLockProgress: (Float) -> Unit,
    private val lockDistance: Float,
    private val cancelDistance: Float,
    private val onCancel: () -> Unit,
    private val onLock: () -> Unit,
) {
    suspend operator fun AwaitPointerEventScope.invoke() {
        // The Initial pass reaches this handler before its children, so consuming here claims the
        // press first. A press that was already consumed still starts the gesture.
        val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        down.consume()
        if (isRecording()) onSave() else if (canStart()) onStart()

        // Read after the press is handled. A press that saves and stops the recording leaves this
        // false, so the rest of that gesture changes nothing.
        val finishWhenPointerLeaves = isRecording()
        var locked = isLocked()
        var cancelled = false
        var completed = false
        try {
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                val changed = event.changes.firstOrNull { it.id == down.id }
                // A vanished pointer, or one consumed by another handler, counts as lost rather
                // than released.
                val pointerIsDone = changed == null || changed.isConsumed
                // Every change is consumed so that no other handler acts on this gesture.
                event.changes.forEach { it.consume() }
                if (pointerIsDone) {
                    if (finishWhenPointerLeaves) {
                        cancelled = true
                        if (isRecording()) onInterrupted()
                    }
                    break
                }
                if (changed == null || !changed.pressed) {
                    completed = true
                    // Releasing an unlocked hold saves the recording.
                    if (finishWhenPointerLeaves && !cancelled && isRecording() && !locked &&
                        !isLocked()
                    ) onSave()
                    break
                }
                // Drags count only while an unlocked, uncancelled recording is running. After a
                // cancel or lock, later movement is ignored.
                if (finishWhenPointerLeaves && !cancelled && isRecording() && !locked &&
                    !isLocked()
                ) {
                    val dx = changed.position.x - down.position.x
                    val dy = changed.position.y - down.position.y
                    val left = -dx
                    val up = -dy
                    // Lock progress is reported only for a mostly upward drag.
                    onLockProgress(
                        if (up > abs(dx) && abs(lockDistance).isFinite() && lockDistance > 0f) {
                            (up / lockDistance).coerceIn(0f, 1f)
                        } else {
                            0f
                        }
                    )
                    when {
                        // Cancel is checked before lock and needs a mostly leftward drag, so a
                        // diagonal drag can never do both.
                        left >= cancelDistance && left >= abs(dy) -> {
                            cancelled = true
                            onCancel()
                        }
                        // Example: with lockDistance 200, up 120 and dx 30 report 0.6 progress; up
                        // 200 locks.
                        up >= lockDistance && up > abs(dx) -> {
                            locked = true
                            onLock()
                        }
                    }
                }
            }
        } finally {
            // Runs on break and on coroutine cancellation, so the lock indicator never stays
            // partly filled.
            onLockProgress(0f)
            // A hold that ends without a normal release, or a release while still unlocked,
            // reports an interruption if the recording is still running.
            if (finishWhenPointerLeaves && !cancelled && isRecording() &&
                (!completed || (!locked && !isLocked()))
            ) onInterrupted()
        }
    }
}
