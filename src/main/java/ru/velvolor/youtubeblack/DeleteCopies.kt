/*
 * Runs a batch delete of library entries in one coroutine, deleting either their server copies
 * owned by the given owner or their local copies. Shared Compose state carries the busy flag, the
 * error text, the remaining targets and the selection between this routine and the UI. Each entry
 * is handled on its own, so one failure does not stop the rest.
 */
package ru.velvolor.youtubeblack

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Deletes the entries in [deleteTargets]: their server copies owned by [owner] when [server] is set,
// otherwise their local copies. Entries that fail stay in [deleteTargets] and the errors are reported.
internal fun deleteCopies(
    haptics: UiHaptics,
    scope: CoroutineScope,
    deletingServer: MutableState<Boolean>,
    deleteServerError: MutableState<String>,
    closeDelete: () -> Unit,
    deleteTargets: MutableState<List<LibraryEntry>>,
    owner: String,
    selectedId: MutableState<String?>,
    selectedKeys: MutableState<List<String>>,
    validation: MutableState<String>,
    server: Boolean,
) {
    haptics.confirm()
    // Set before launching so the UI shows the busy state at once; the finally block always clears
    // it.
    deletingServer.value = true
    deleteServerError.value = ""
    scope.launch {
        val errors = mutableListOf<String>()
        val completedKeys = mutableSetOf<String>()
        try {
            // A snapshot, so later writes to deleteTargets do not change the loop.
            val targets = deleteTargets.value.toList()
            var deletedCount = 0
            targets.forEach { target ->
                try {
                    if (server) {
                        // Entries with no remote copy from this owner are skipped, counted neither
                        // as deleted nor as errors.
                        val video = target.remote?.takeIf { it.owner == owner } ?: return@forEach
                        val playerId = "server_" + video.owner + "_" + video.id
                        // Playback of the item is stopped before its file goes away.
                        if (MusicPlayback.state.value.id == playerId) MusicPlayback.stop()
                        CloudLibrary.deleteServer(video)
                        MusicPlayback.remove(playerId)
                    } else {
                        val entry = target.local ?: return@forEach
                        if (selectedId.value == entry.id) selectedId.value = null
                        if (MusicPlayback.state.value.id == "local_" + entry.id) MusicPlayback.stop()
                        VideoLibrary.delete(entry)
                        MusicPlayback.remove("local_" + entry.id)
                    }
                    deletedCount += 1
                    completedKeys += target.key
                } catch (exception: CancellationException) {
                    throw exception
                } catch (exception: Exception) {
                    errors += exception.message ?: "Не удалось удалить"
                }
            }

            val completedAll = errors.isEmpty()
            selectedKeys.value = selectedKeys.value.filterNot(completedKeys::contains)
            if (completedAll) {
                closeDelete()
                validation.value = "Удалено: $deletedCount"
            } else {
                // For example, with three targets of which one fails, one entry stays and the text
                // reads "Удалено: 2. Ошибок: 1." followed by the first message.
                deleteTargets.value = targets.filterNot { it.key in completedKeys }
                deleteServerError.value =
                    "Удалено: $deletedCount. Ошибок: ${errors.size}. ${errors.first()}"
            }
        } finally {
            deletingServer.value = false
        }
    }
}
