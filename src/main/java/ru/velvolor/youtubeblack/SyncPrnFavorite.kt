/*
 * Sends one favorite change for a key to the server and shows a short toast if it fails.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import android.widget.Toast
import java.util.concurrent.CancellationException

suspend fun syncPrnFavorite(
    selected: Boolean,
    key: String,
    identity: PrnCollectionsIdentity,
    owner: String,
    context: Context,
) {
    try {
        PrnCollections.items(
            "favorites",
            if (selected) emptyList() else listOf(key),
            if (selected) listOf(key) else emptyList(),
            identity,
        )
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of showing a toast.
        throw error
    } catch (error: Exception) {
        // A failure stays silent unless the current credentials still belong to owner and access
        // still holds.
        if (CloudLibrary.credentials()?.owner == owner && PrnAccess.canUseNow()) {
            Toast.makeText(context, prnCollectionsError(error), Toast.LENGTH_SHORT).show()
        }
    }
}
