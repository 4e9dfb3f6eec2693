package ru.velvolor.youtubeblack

import androidx.compose.runtime.DisposableEffectResult

/**
 * При уходе очистить кэш коллекций, если коллекции включены.
 */
internal class CollectionsDisposable(
    private val collectionsEnabled: Boolean,
    private val collections: LibraryCollectionsRepository,
) : DisposableEffectResult {
    override fun dispose() {
        // When collections are disabled, dispose leaves the repository cache as it is.
        if (collectionsEnabled) {
            collections.clear()
        }
    }
}
