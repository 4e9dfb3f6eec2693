/*
 * Detects taps through detectTapGestures with an empty callback, so tapping the attached element
 * runs nothing.
 */
package ru.velvolor.youtubeblack

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal object CoachNoopTapHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() = detectTapGestures {}
}
