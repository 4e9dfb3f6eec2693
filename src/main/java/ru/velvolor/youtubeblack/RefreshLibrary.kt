/*
 * Refreshes the local video library. Only when an owner is given does it also refresh the cloud
 * library, in its restricted or normal form, and, if enabled, the collections.
 */
package ru.velvolor.youtubeblack

import java.util.concurrent.CancellationException

internal suspend fun refreshLibrary(
    owner: String?,
    prn: Boolean,
    collectionsEnabled: Boolean,
    collections: LibraryCollectionsRepository,
) {
    VideoLibrary.refresh()
    owner ?: return
    if (prn) CloudLibrary.refreshPrnNow() else CloudLibrary.refreshNow()
    if (collectionsEnabled) {
        // A failed collection refresh is ignored so the earlier refreshes still count, but
        // cancellation still propagates.
        try {
            collections.refresh()
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
        }
    }
}
