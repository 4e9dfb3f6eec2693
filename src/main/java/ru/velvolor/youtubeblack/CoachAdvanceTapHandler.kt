/*
 * Runs the supplied advance callback once for each tap that detectTapGestures recognizes on the
 * element it is attached to.
 */
package ru.velvolor.youtubeblack

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class CoachAdvanceTapHandler(
    private val advance: () -> Unit
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() = detectTapGestures { advance() }
}
