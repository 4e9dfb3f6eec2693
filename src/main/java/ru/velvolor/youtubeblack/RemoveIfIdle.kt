/*
 * Click handler that marks a single entry for deletion, but only while the cloud transfer state is
 * not busy.
 */
package ru.velvolor.youtubeblack

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/** Назначить запись целью удаления, если облачная передача не занята. */
internal class RemoveIfIdle(
    private val entry: LibraryEntry,
    private val cloudTransferState: State<DownloadState>,
    private val deleteTargetsState: MutableState<List<LibraryEntry>>,
    private val deleteServerErrorState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // While a transfer is busy, the click does nothing and leaves the targets and the error
        // unchanged.
        if (!cloudTransferState.value.busy) {
            deleteTargetsState.value = listOf(entry)
            deleteServerErrorState.value = ""
        }
    }
}
