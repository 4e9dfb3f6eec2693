/*
 * Click handler that toggles the entry's key in the selected keys through toggleSelection, passing
 * the haptics object along.
 */
package ru.velvolor.youtubeblack

import androidx.compose.runtime.MutableState

/**
 * Переключить выделение записи.
 */
internal class ToggleEntrySelection(
    private val entry: LibraryEntry,
    private val feedback: UiHaptics,
    private val selectedKeysState: MutableState<List<String>>,
) : () -> Unit {
    override fun invoke() {
        toggleSelection(feedback, selectedKeysState, entry.key)
    }
}
