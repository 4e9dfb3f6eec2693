/*
 * Queues links for download from the UI and updates Compose state with the outcome. Restricted
 * links require access first. If any item was added, it starts the download service, clears the
 * URL field, resets the collection selection and reports whether the download is audio-only. If
 * nothing was added, it sets a validation message saying whether every link is already in the
 * library. Exceptions put their message there instead.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun requestDownload(
    links: List<String>,
    context: Context,
    options: DownloadOptions,
    verified: Boolean,
    anonymous: Boolean,
    collectionsEnabled: Boolean,
    onMediaSelected: (Boolean) -> Unit,
    urlState: MutableState<String>,
    collectionViewState: MutableIntState,
    collectionIdState: MutableState<String?>,
    validationState: MutableState<String>,
) {
    try {
        if (links.any(PrnAccess::isRestrictedUrl)) PrnAccess.requireAccess()
        val added = PendingDownloads.enqueueAll(
            context = context,
            urls = links,
            options = options,
            youtubeLoginVerified = verified && YoutubeSession.isEnabled(context),
            anonymousChoiceConfirmed = anonymous,
        )
        if (added > 0) {
            // A preview is prepared only for a single link that normalizes to a YouTube link.
            if (links.size == 1) {
                DownloadLink.normalize(links.single())
                    ?.takeIf { it.isYoutube }
                    ?.let { PendingDownloads.preparePreview(context, it.id) }
            }
            DownloadService.kick(context)
            urlState.value = ""
            if (collectionsEnabled) {
                collectionViewState.intValue = 0
                collectionIdState.value = null
            }
            onMediaSelected(options.audioOnly)
            return
        }
        // An empty link list leaves validationState unchanged.
        if (links.isNotEmpty()) validationState.value =
            if (links.all {
                    val link = DownloadLink.normalize(it)
                    // A link that fails to normalize makes all() false, which gives the generic
                    // failure message.
                    link != null && VideoLibrary.contains(options.storageId(link.storageId))
                }) {
                "Уже в библиотеке"
            } else {
                "Не удалось запустить загрузку. Попробуйте ещё раз."
            }
    } catch (exception: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of showing an error.
        throw exception
    } catch (exception: Exception) {
        validationState.value = exception.message ?: "Не удалось запустить загрузку"
    }
}
