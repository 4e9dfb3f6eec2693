/*
 * Keeps an owner object and a rectangle for each string key, in a Compose state map whose readers
 * recompose when it changes.
 */
package ru.velvolor.youtubeblack

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect

class CoachAnchors {
    data class Anchor(val owner: Any, val rect: Rect)

    val entries: SnapshotStateMap<String, Anchor> = mutableStateMapOf()
}
