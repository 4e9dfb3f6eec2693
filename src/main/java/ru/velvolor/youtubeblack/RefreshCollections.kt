package ru.velvolor.youtubeblack

import java.util.concurrent.CancellationException

/**
 * Перечитать коллекции в [LibraryCollectionsRepository]: отмену корутины
 * пробрасываем дальше, прочие ошибки глушим.
 */
private suspend fun refreshCollections(collections: LibraryCollectionsRepository) {
    try {
        collections.refresh()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
    }
}
