/*
 * Plays a haptic effect on the view for selection, confirmation or rejection. The haptics flag in
 * ui-feedback preferences is read on every call, and an unset flag counts as on.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import android.view.HapticFeedbackConstants
import android.view.View

class UiHaptics(private val view: View) {
    private fun perform(effect: Int) {
        if (view.context.getSharedPreferences("ui-feedback", Context.MODE_PRIVATE)
                .getBoolean("haptics", true)) {
            view.performHapticFeedback(effect)
        }
    }

    fun selection() = perform(HapticFeedbackConstants.CLOCK_TICK)
    fun confirm() = perform(HapticFeedbackConstants.CONFIRM)
    fun reject() = perform(HapticFeedbackConstants.REJECT)
}
