/*
 * Wraps refreshLibrary as a no-argument callback. Plain values such as isRefreshing, owner and prn
 * are fixed when the object is built. The MutableState fields are references, so invoke sees their
 * current contents.
 */
package ru.velvolor.youtubeblack

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class RefreshLibraryAction(
    private val isRefreshing: Boolean,
    private val feedback: UiHaptics,
    private val libraryScope: CoroutineScope,
    private val deletingServer: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val refreshError: MutableState<String>,
    private val owner: String,
    private val prn: Boolean,
    private val collectionsEnabled: Boolean,
    private val collections: LibraryCollectionsRepository,
) : () -> Unit {
    override fun invoke() {
        refreshLibrary(isRefreshing, feedback, libraryScope, deletingServer, refreshing, refreshError, owner, prn, collectionsEnabled, collections)
    }
}
