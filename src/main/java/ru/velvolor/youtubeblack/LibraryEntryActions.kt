/*
 * Handles user actions on library entries by writing results into Compose state holders that the
 * caller owns: closing dialogs, clearing selections, and showing messages. The library refresh and
 * the share flows guard against running twice by checking shared busy or sharing flags. They then
 * do their work in a coroutine on the given scope and always reset the flag in a finally block.
 * Sharing goes through shareEntry, which either opens a saved comment export, shares directly, or
 * stores the entry so a share choice can be made; onEntryShared then completes that choice.
 */
package ru.velvolor.youtubeblack

import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.FileProvider
import java.net.URLConnection
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Closes the dialog, empties the selection and posts the confirmation text, in that order, all
 * through the caller's state holders.
 */
internal fun onAddedToCollection(
    open: MutableState<Boolean>,
    selection: MutableState<Set<String>>,
    message: MutableState<String>
) {
    setDialogOpen(open, false)
    setSelectedIds(selection, emptySet())
    setMessage(message, "Добавлено в подборку")
}

/**
 * Resets a pair-selection dialog: it closes, the pair becomes null to an empty string, and the
 * text is cleared.
 */
private fun onPairCleared(
    open: MutableState<Boolean>,
    pair: MutableState<Pair<String?, String>>,
    text: MutableState<String>
) {
    setDialogOpen(open, false); setSelectedPair(pair, null to ""); setText(text, "")
}

/**
 * Same reset as onPairCleared, but for a set-of-ids selection.
 */
private fun onSelectionCleared(
    open: MutableState<Boolean>,
    selection: MutableState<Set<String>>,
    text: MutableState<String>
) {
    setDialogOpen(open, false); setSelectedIds(selection, emptySet()); setText(text, "")
}

private fun isRefreshing(state: MutableState<Boolean>): Boolean = state.value

private fun setRefreshing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getRefreshError(state: MutableState<String>): String = state.value

/**
 * Marks the refresh as running and clears any old error before launching, so the UI shows progress
 * at once. The load runs on Dispatchers.IO, and refreshing returns to false however it ends.
 */
internal fun refreshLibrary(
    gated: Boolean,
    haptics: UiHaptics,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    refreshError: MutableState<String>,
    owner: String?,
    prnMode: Boolean,
    collectionsEnabled: Boolean,
    repository: LibraryCollectionsRepository
) {
    // Returns silently when gated or busy: no haptic feedback and no state change.
    if (gated || isBusy(busy)) return
    haptics.confirm(); setRefreshing(refreshing, true); setRefreshError(refreshError, "")
    scope.launch {
        try {
            withContext(Dispatchers.IO) {
                loadLibrary(owner, prnMode, collectionsEnabled, repository)
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            setRefreshError(refreshError, "Не удалось обновить")
        } finally {
            setRefreshing(refreshing, false)
        }
    }
}

private fun isSharing(state: MutableState<Boolean>): Boolean = state.value

private fun setSharing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getEntry(state: MutableState<LibraryEntry?>): LibraryEntry? = state.value

private fun getCommentVideoEntry(state: MutableState<LibraryEntry?>): LibraryEntry? = state.value

private fun getShareChoice(state: MutableState<CommentVideoShareChoice>): CommentVideoShareChoice = state.value

/**
 * Shares a remote link when the current owner has an available remote copy, and otherwise shares
 * the local file through a content URI. Any failure inside the coroutine becomes a message in
 * state.
 */
private fun shareOriginal(
    gated: Boolean,
    haptics: UiHaptics,
    scope: CoroutineScope,
    sharing: MutableState<Boolean>,
    context: Context,
    owner: String?,
    state: MutableState<String>,
    entry: LibraryEntry,
    haptic: Boolean = true
) {
    // Restricted local or remote content, a gate, or a share already in progress ends the call
    // before haptics or the sharing flag are touched.
    if (gated ||
        entry.local?.let(PrnAccess::isRestricted) == true ||
        entry.remote?.let(PrnAccess::isRestricted) == true ||
        isSharing(sharing)
    ) return
    if (haptic) haptics.selection()
    setSharing(sharing, true)
    scope.launch {
        try {
            // This snapshot is compared again after the intent is built, to detect an account
            // switch in between.
            val credentials = CloudLibrary.credentials()
            // A remote copy owned by someone else or marked unavailable is ignored, which makes
            // the code fall back to the local file.
            val remote = entry.remote?.takeIf {
                it.owner == owner && it.available
            }
            val intent = if (remote == null) {
                val local = requireNotNull(entry.local) {
                    "Файл недоступен"
                }
                check(localCommentVisibleInContext(local, credentials?.owner)) {
                    "Аккаунт изменился"
                }
                // The authority has to match the FileProvider declared for the app, or
                // getUriForFile throws and the user sees the error message.
                val uri = FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.files",
                    local.file
                )
                Intent(Intent.ACTION_SEND).apply {
                    type = when {
                        local.isAudio ->
                            URLConnection.guessContentTypeFromName(local.file.name) ?: "audio/*"
                        else -> "video/mp4"
                    }
                    putExtra(Intent.EXTRA_STREAM, uri)
                    // The ClipData together with the read-grant flag lets the chosen receiving app
                    // open the content URI.
                    clipData = ClipData.newRawUri(local.title, uri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
            } else {
                Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(
                        Intent.EXTRA_TEXT,
                        CloudLibrary.shareUrl(remote)
                    )
                }
            }
            check(!entry.isDerived || CloudLibrary.credentials() == credentials) {
                "Аккаунт изменился"
            }
            context.startActivity(Intent.createChooser(intent, "Поделиться"))
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            setMessage(state, cause.message ?: "Не удалось поделиться")
        } finally {
            setSharing(sharing, false)
        }
    }
}

internal fun shareEntry(
    gated: Boolean,
    haptics: UiHaptics,
    context: Context,
    sharing: MutableState<Boolean>,
    errorState: MutableState<String?>,
    videoState: MutableState<ServerVideo?>,
    exportState: State<CommentVideoExportState>,
    state: MutableState<String>,
    scope: CoroutineScope,
    owner: String?,
    entryState: MutableState<LibraryEntry?>,
    entry: LibraryEntry,
    haptic: Boolean = true
) {
    if ((gated && !PrnAccess.canUseNow()) || isSharing(sharing)) return
    val local = entry.local
    // Entries that have a non-blank commentExportId open the finished export instead of sharing.
    // The error and video state are cleared first, and on failure the message depends on whether
    // an export job is busy or uploading.
    if (local != null && !local.commentExportId.isNullOrBlank()) {
        if (haptic) haptics.selection()
        errorState.value = null
        videoState.value = null
        if (!CommentVideoExports.openSaved(context, local)) {
            setMessage(
                state,
                when {
                    getExportState(exportState).busy || getExportState(exportState).uploading ->
                        "Дождитесь завершения текущей задачи"
                    else -> "Не удалось открыть готовое видео"
                }
            )
        }
        return
    }
    if (gated) return
    // Local metadata decides when it exists; without it, the remote mediaType must equal "audio".
    val isAudioEntry = local?.isAudio ?: (entry.remote?.mediaType == "audio")
    // Audio and derived entries are shared as is; other videos first open the share choice.
    if (isAudioEntry || entry.isDerived) {
        shareOriginal(gated, haptics, scope, sharing, context, owner, state, entry, haptic)
    } else {
        if (haptic) {
            haptics.selection()
        }
        // The stored entry waits in entryState until onEntryShared clears it and shares it.
        setEntry(entryState, entry)
    }
}

/**
 * Clears the pending entry before sharing it, and passes haptic as false so no second selection
 * haptic fires.
 */
internal fun onEntryShared(
    entry: LibraryEntry,
    entryState: MutableState<LibraryEntry?>,
    gated: Boolean,
    haptics: UiHaptics,
    scope: CoroutineScope,
    sharing: MutableState<Boolean>,
    context: Context,
    owner: String?,
    state: MutableState<String>
) {
    setEntry(entryState, null)
    shareOriginal(gated, haptics, scope, sharing, context, owner, state, entry, false)
}

// State writers: each stores the value into the caller's state holder.
private fun <T> setEntry(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setMessage(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setRefreshError(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setSelectedIds(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setSelectedPair(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setText(state: MutableState<T>, value: T) { state.value = value }
private fun isBusy(state: MutableState<Boolean>): Boolean = state.value
private fun <T> getExportState(state: State<T>): T = state.value

/**
 * Rescans the phone library, then reloads the shown section's server catalogue and collections
 * when signed in. Catalogue failures propagate to refreshLibrary, which reports them.
 */
private suspend fun loadLibrary(owner: String?, prnMode: Boolean, collectionsEnabled: Boolean, repository: LibraryCollectionsRepository) {
    // Because it takes four arguments, this call resolves to another refreshLibrary overload, not
    // the UI function above. It runs on the IO dispatcher chosen there.
    refreshLibrary(owner, prnMode, collectionsEnabled, repository)
}
