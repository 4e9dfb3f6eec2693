package ru.velvolor.youtubeblack

import androidx.compose.runtime.MutableState

/**
 * Назначить запись целью удаления и сбросить прошлую ошибку удаления с сервера.
 */
internal class SelectForDelete(
    private val entry: LibraryEntry,
    private val deleteTargetsState: MutableState<List<LibraryEntry>>,
    private val deleteServerErrorState: MutableState<String>,
) : () -> Unit {
    /**
     * Replaces earlier targets with this single entry and clears the previous server error.
     */
    override fun invoke() {
        deleteTargetsState.value = listOf(entry)
        deleteServerErrorState.value = ""
    }
}
