/*
 * Provides the library screen's lazy-grid pieces: the hint shown in place of an empty result,
 * per-entry keys and spans, and callbacks for downloads, the local player and server videos. None
 * of these functions hold state of their own. Each effect is a write into a Compose MutableState
 * passed in by the caller, and that write is what makes the screen recompose. LibraryLocalPlayer
 * wraps most of LibraryPlayer's callbacks in remember so they keep the same identity across
 * recompositions.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

// Part of the library screen's helpers: the empty-result grid item, item keys and spans,
// and the callbacks that wire up library entries and the local player.

@Composable
internal fun LazyGridItemScope.LibrarySearchEmptyHint(
    noEntries: Boolean,
    searchQuery: MutableState<String>,
    filterMode: MutableState<Int>,
) {
    // Only a truly empty library with no query typed gets the generic empty-collection view. If
    // there are no entries but a query is present, the else branch runs, so the user sees that the
    // search, not the library, came up empty.
    if (noEntries && searchQuery.value.isBlank()) {
        EmptyCollection()
    } else {
        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = 40.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Filter 3 with an empty query lists only commented videos.
            ExpressiveIcon(
                if (filterMode.value == 3 && searchQuery.value.isBlank()) Glyph.Comment else Glyph.Search,
            )
            // The title is chosen by the same condition as the icon above, so the two always
            // match.
            Text(
                if (filterMode.value == 3 && searchQuery.value.isBlank()) {
                    "Нет видео с комментариями"
                } else {
                    "Ничего не нашлось"
                },
                modifier = Modifier.padding(top = 16.dp),
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }
}

/**
 * Keys come straight from entry.key, so they must be unique among the entries shown at once; lazy
 * grids reject duplicate keys.
 */
internal fun libraryEntryKey(entry: LibraryEntry): Any = entry.key

// Audio entries take the whole grid row.
internal fun LazyGridItemSpanScope.libraryEntrySpan(entry: LibraryEntry): GridItemSpan {
    // A local part decides through isAudio, and the remote mediaType is only checked when there is
    // no local part. For example, local null with remote "audio" spans the full row, while local
    // isAudio false wins over a remote "audio". With neither part the entry is treated as
    // non-audio and takes one cell.
    val audio = entry.local?.isAudio ?: (entry.remote?.mediaType == "audio")
    return GridItemSpan(if (audio) maxLineSpan else 1)
}

internal fun onDownloadUrlChange(
    downloadUrl: MutableState<String>,
    downloadError: MutableState<String>,
    value: String,
) {
    // Editing the URL also clears any previous error, so a stale message does not sit next to new
    // text.
    downloadUrl.value = value
    downloadError.value = ""
}

internal fun onDownloadClick(
    context: Context,
    prnAccess: Boolean,
    keyboardController: SoftwareKeyboardController?,
    openInOtherSection: (String) -> Boolean,
    haptics: UiHaptics,
    audioOnly: Boolean,
    downloadText: MutableState<String>,
    downloadMessage: MutableState<String>,
    configureOptions: MutableState<DownloadOptions?>,
    configureOnce: MutableState<Boolean>,
    playlistPickerUrl: MutableState<String?>,
    configureUrl: MutableState<String?>,
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    pendingUrls: MutableState<List<String>>,
    pendingOptions: MutableState<DownloadOptions?>,
    pendingRequiresYoutube: MutableState<Boolean>,
    pendingAnonymousChoice: MutableState<Boolean>,
) {
    // Forwards every argument unchanged and in the same order; any change to startDownload's
    // parameter list must be mirrored here.
    startDownload(
        context, prnAccess, keyboardController, openInOtherSection, haptics, audioOnly,
        downloadText, downloadMessage, configureOptions, configureOnce, playlistPickerUrl, configureUrl,
        launcher, pendingUrls, pendingOptions, pendingRequiresYoutube, pendingAnonymousChoice,
    )
}

internal fun onPanelSizeChanged(density: Density, panelHeight: MutableState<Dp>, size: IntSize) {
    // Converts the measured pixel height using the current density; 300 px at density 2.0 gives
    // 150.dp.
    panelHeight.value = with(density) { size.height.toDp() }
}

private fun DisposableEffectScope.reportActive(
    onActiveChange: (Boolean) -> Unit,
    active: Boolean,
): DisposableEffectResult {
    // Reports the given value when the effect starts. On dispose it reports false, so the listener
    // never stays at true after the effect leaves composition or restarts with new keys.
    onActiveChange(active)
    return onDispose { onActiveChange(false) }
}

private fun closeLocalPlayer(playingKey: MutableState<String?>) {
    playingKey.value = null
}

@Composable
internal fun LibraryLocalPlayer(
    video: LocalVideo,
    collectionMode: Boolean,
    haptics: UiHaptics,
    playingKey: MutableState<String?>,
    context: Context,
    shareSettings: State<CommentVideoExportState>,
    scope: CoroutineScope,
    collectionKey: String?,
    entry: LibraryEntry,
    fullscreen: Boolean,
    shareDialog: MutableState<Boolean>,
    shareProgress: MutableState<ServerVideo?>,
    shareResult: MutableState<String>,
    shareError: MutableState<LibraryEntry?>,
    subtitleTarget: MutableState<SubtitleTarget?>,
    moveFolderName: MutableState<String>,
    moveEntries: MutableState<List<LibraryEntry>>,
) {
    LibraryPlayer(
        videoId = video.id,
        videoUri = Uri.fromFile(video.file),
        subtitlesKey = video.subtitleKey,
        title = video.title,
        author = video.author,
        mediaKey = privateNotesMediaKey(video),
        commentTimeline = remember(video.id, video.file.lastModified()) {
            // Recomputed only when the video id or the file's modification time changes, so
            // rewriting the file yields a fresh timeline without rebuilding on every
            // recomposition.
            commentVideoLocalTimeline(video)
        },
        onShare = if (collectionMode) {
            // Collection mode passes no share callback at all.
            null
        } else {
            remember(collectionMode, haptics, playingKey, context, shareSettings, scope, collectionKey, entry) {
                {
                    shareEntry(
                        collectionMode, haptics, context, shareDialog, playingKey, shareProgress,
                        shareSettings, shareResult, scope, collectionKey, shareError, entry, false,
                    )
                }
            }
        },
        // Upload is offered only for collection items not yet available on the server.
        onUpload = if (collectionKey != null && entry.remote?.available != true &&
            (TorrentProtocol.canSeed(video) || PrnAccess.canUpload(video))
        ) {
            // Remembered per video, so the callback is rebuilt only when a different video is
            // shown.
            remember(video) { { CloudLibrary.startUpload(video) } }
        } else {
            null
        },
        restrictedMedia = PrnAccess.isRestricted(video),
        collectionEntryKey = if (collectionMode) PrnCollectionKeys.entry(entry, collectionKey) else null,
        onBack = remember(playingKey) { { playingKey.value = null } },
        onSubtitles = remember(video, entry) {
            {
                // Carries the local subtitle key, title and id together with the remote part,
                // which may be null for purely local entries.
                subtitleTarget.value = SubtitleTarget(video.subtitleKey, video.title, video.id, entry.remote)
            }
        },
        onMove = remember(playingKey, entry) {
            {
                // Clears the playing key first, which closes the player, then starts a move of
                // just this entry with an empty folder name.
                playingKey.value = null
                moveFolderName.value = ""
                moveEntries.value = listOf(entry)
            }
        },
        isLocal = true,
        fullscreen = fullscreen,
    )
}

private fun shareServerEntry(
    entry: LibraryEntry,
    collectionMode: Boolean,
    haptics: UiHaptics,
    context: Context,
    shareDialog: MutableState<Boolean>,
    playingKey: MutableState<String?>,
    shareProgress: MutableState<ServerVideo?>,
    shareSettings: State<CommentVideoExportState>,
    shareResult: MutableState<String>,
    scope: CoroutineScope,
    collectionKey: String?,
    shareError: MutableState<LibraryEntry?>,
) {
    // Makes the same shareEntry call as the local player's share callback, so both paths stay in
    // step.
    shareEntry(
        collectionMode, haptics, context, shareDialog, playingKey, shareProgress,
        shareSettings, shareResult, scope, collectionKey, shareError, entry, false,
    )
}

private fun keepServerVideoOffline(video: ServerVideo) {
    CloudLibrary.startOffline(video)
}

private fun openServerSubtitles(video: ServerVideo, subtitleTarget: MutableState<SubtitleTarget?>) {
    // The subtitle key combines owner and id, so owner "a" with id "7" gives "server_a_7". Videos
    // with the same id but different owners therefore keep separate subtitles.
    subtitleTarget.value = SubtitleTarget(
        "server_${video.owner}_${video.id}",
        video.title,
        remote = video,
    )
}

private fun moveServerEntry(
    entry: LibraryEntry,
    serverPlayback: MutableState<ServerVideo?>,
    moveFolderName: MutableState<String>,
    moveEntries: MutableState<List<LibraryEntry>>,
) {
    // Closes server playback before opening the move selection, in the same order as the local
    // player's move.
    serverPlayback.value = null
    moveFolderName.value = ""
    moveEntries.value = listOf(entry)
}

private fun closeServerPlayer(serverPlayback: MutableState<ServerVideo?>) {
    serverPlayback.value = null
}

private fun dismissMove(
    moveEntries: MutableState<List<LibraryEntry>>,
    moveFolderName: MutableState<String>,
) {
    // Emptying the selection and resetting the name together ends the move, and the next move
    // starts from a blank folder name.
    moveEntries.value = emptyList()
    moveFolderName.value = ""
}
