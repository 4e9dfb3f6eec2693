package ru.velvolor.youtubeblack

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Обновить библиотеку через refreshLibrary. */
private class RefreshLibraryAction(
    private val isRefreshing: Boolean,
    private val feedback: UiHaptics,
    private val libraryScope: CoroutineScope,
    private val deletingServerState: MutableState<Boolean>,
    private val refreshingState: MutableState<Boolean>,
    private val refreshErrorState: MutableState<String>,
    private val owner: String,
    private val prn: Boolean,
    private val collectionsEnabled: Boolean,
    private val collections: LibraryCollectionsRepository,
) : () -> Unit {
    /**
     * isRefreshing is fixed at construction, so an old handler passes the value it was built with,
     * not the current one.
     */
    override fun invoke() {
        // Argument order must match refreshLibrary's parameters, including the adjacent Boolean
        // ones.
        refreshLibrary(
            isRefreshing,
            feedback,
            libraryScope,
            deletingServerState,
            refreshingState,
            refreshErrorState,
            owner,
            prn,
            collectionsEnabled,
            collections
        )
    }
}
