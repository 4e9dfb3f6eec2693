package ru.velvolor.youtubeblack

import androidx.compose.runtime.MutableState

/**
 * Переключить выделение записи (второй обработчик с тем же действием).
 */
private class ToggleEntrySelectionCopy(
    private val entry: LibraryEntry,
    private val feedback: UiHaptics,
    private val selectedKeysState: MutableState<List<String>>,
) : () -> Unit {
    /**
     * Same action as ToggleEntrySelection; keep both in step if toggleSelection's arguments
     * change.
     */
    override fun invoke() {
        toggleSelection(feedback, selectedKeysState, entry.key)
    }
}
