/*
 * Plays a selection haptic and nothing else when invoked.
 */
package ru.velvolor.youtubeblack

internal class PrivateNoteMarkAction(private val feedback: UiHaptics) : () -> Unit {
    override fun invoke() = feedback.selection()
}
