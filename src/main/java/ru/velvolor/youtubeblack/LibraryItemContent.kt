package ru.velvolor.youtubeblack

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope

// Grid item content for one library entry: a local video tile or, failing that, a server video tile.
private class LibraryItemContent(
    private val items: List<LibraryEntry>,
    private val collectionsEnabled: Boolean,
    private val prn: Boolean,
    private val owner: String?,
    private val collectionState: PrnCollectionsState,
    private val collectionPickerKeys: MutableState<Set<String>?>,
    private val collectionPicker: MutableState<PrnEntryRef?>,
    private val collectionError: MutableState<String?>,
    private val collectionId: MutableState<String?>,
    private val collectionWorking: MutableState<Boolean>,
    private val collections: LibraryCollectionsRepository,
    private val accountChange: State<AccountChange?>,
    private val libraryScope: CoroutineScope,
    private val visibleTransfers: List<SavedServerTransfer>,
    private val playlist: List<LocalVideo>,
    private val selectedId: MutableState<String?>,
    private val cloudTransfer: State<CloudTransferStatus>,
    private val onSeeds: () -> Unit,
    private val selectionMode: Boolean,
    private val feedback: UiHaptics,
    private val selectedKeys: MutableState<Set<String>>,
    private val context: Context,
    private val commentExport: State<CommentExportStatus>,
    private val validation: MutableState<AccountSessionStatus>,
    private val sharing: MutableState<Boolean>,
    private val localDownload: State<LocalDownloadStatus>,
    private val subtitleJob: State<LibrarySubtitleJob>,
    private val deleteTargets: MutableState<List<LibraryEntry>>,
    private val deleteServerError: MutableState<String?>,
    private val subtitleTarget: MutableState<LibraryEntry?>,
    private val remotePlaying: MutableState<VideoEngineKey?>,
    private val shareTarget: MutableState<LibraryEntry?>,
    private val videos: List<LocalVideo>,
) {
    // Renders the entry at index. The grid's item scope is passed in so that animateItem, which
    // needs that receiver, can be applied to the Box.
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // index must lie within items, or this throws.
        val entry = items[index]
        Box(modifier = with(scope) { Modifier.animateItem() }, contentAlignment = Alignment.TopStart) {
            val local = entry.local
            // A null key turns off both collection actions below, so no tile offers them while
            // collections are disabled.
            val collectionKey = if (collectionsEnabled) {
                libraryCollectionKey(prn, owner, entry)
            } else {
                null
            }
            when {
                // A local copy takes precedence: an entry with both copies shows the local tile,
                // and existsOnServer marks the server copy. An entry with neither leaves the Box
                // empty.
                local != null -> {
                    val selected = entry.key in selectedKeys.value
                    // Only PRN libraries get an item state key. Otherwise the tile receives null.
                    val entryReference = if (prn) PrnCollectionKeys.entry(entry, owner) else null
                    // The picker needs the collection list loaded, while the direct add below
                    // needs a current collection id instead. Either one can be present without the
                    // other.
                    val onAddToCollection = if (collectionsEnabled && collectionState.loaded && collectionKey != null) {
                        CollectionPickerAction(collectionKey, collectionState, collectionPickerKeys, collectionPicker, collectionError)
                    } else {
                        null
                    }
                    val onAddToKnownCollection = if (collectionsEnabled && collectionId.value != null && collectionKey != null) {
                        CollectionAddAction(collectionId, collectionKey, libraryScope, collectionWorking, collections, owner, accountChange, collectionError, prn, validation)
                    } else {
                        null
                    }
                    // While sharing is on, tiles don't reserve room for selection. Seeding is
                    // offered only when there is an owner and the video can be seeded or uploaded.
                    // The transfer lookup matches "local_" plus the video id, so it must follow
                    // the same key format as visibleTransfers. The subtitle job marks a tile busy
                    // only for the video whose subtitle key it carries.
                    val sharingAccount = sharing.value
                    VideoTile(
                        item = local,
                        onClick = LocalVideoPlayAction(local, playlist, selectedId, prn, owner, libraryScope, validation),
                        onDelete = LocalVideoDeleteAction(entry, cloudTransfer, deleteTargets, deleteServerError),
                        onSeeds = onSeeds,
                        onSeed = if (owner != null && (TorrentProtocol.canSeed(local) || PrnAccess.canUpload(local))) ShareLocalAction(local) else null,
                        onGenerateSubtitles = LocalVideoSubtitlesAction(local, entry, subtitleTarget),
                        existsOnServer = entry.remote?.available == true,
                        busy = localDownload.value.busy ||
                            cloudTransfer.value.busy ||
                            commentExport.value.busy ||
                            subtitleJob.value.let { job -> job.busy && job.key == local.subtitleKey },
                        transferState = visibleTransfers.firstOrNull { transfer -> transfer.key == "local_${local.id}" }?.state,
                        selected = selected,
                        selectionMode = selectionMode,
                        onSelect = LocalVideoSelectAction(entry, feedback, selectedKeys),
                        onShare = LocalVideoShareAction(entry, prn, feedback, context, sharing, selectedId, remotePlaying, commentExport, validation, libraryScope, owner, shareTarget),
                        reserveSelectionSpace = !sharingAccount,
                        itemStateKey = entryReference,
                        onAddToCollection = onAddToCollection,
                        onAddToKnownCollection = onAddToKnownCollection,
                    )
                }

                // Reached only when the entry has no local copy.
                entry.remote != null -> {
                    val remote = entry.remote
                    val selected = entry.key in selectedKeys.value
                    val entryReference = if (prn) PrnCollectionKeys.entry(entry, owner) else null
                    val onAddToCollection = if (collectionsEnabled && collectionState.loaded && collectionKey != null) {
                        CloudCollectionPickerAction(collectionKey, collectionState, collectionPickerKeys, collectionPicker, collectionError)
                    } else {
                        null
                    }
                    val onAddToKnownCollection = if (collectionsEnabled && collectionId.value != null && collectionKey != null) {
                        CloudCollectionAddAction(collectionId, collectionKey, libraryScope, collectionWorking, collections, owner, accountChange, collectionError, prn, validation)
                    } else {
                        null
                    }
                    // Unlike the local tile, the server tile's busy flag ignores the subtitle job.
                    // Transfers match on "cloud_", owner, "_" and id, for example "cloud_a_7" for
                    // owner a and id 7. existsLocally is true when any local video's id equals the
                    // remote offlineId.
                    val sharingAccount = sharing.value
                    ServerVideoTile(
                        item = remote,
                        onClick = CloudVideoPlayAction(
                            item = remote,
                            playlist = videos,
                            sourceItems = playlist,
                            scope = this@Box,
                            selectedId = selectedId,
                            remotePlaying = remotePlaying,
                            prn = prn,
                            owner = owner,
                            libraryScope = libraryScope,
                            validation = validation,
                        ),
                        onDownload = CloudVideoDownloadAction(remote),
                        onGenerateSubtitles = CloudVideoSubtitlesAction(videos, remote, subtitleTarget),
                        existsLocally = videos.any { it.id == remote.offlineId },
                        transferState = visibleTransfers.firstOrNull { transfer ->
                            transfer.key == "cloud_${remote.owner}_${remote.id}"
                        }?.state,
                        busy = cloudTransfer.value.busy ||
                            localDownload.value.busy ||
                            commentExport.value.busy,
                        onDelete = CloudVideoDeleteAction(entry, deleteTargets, deleteServerError),
                        selected = selected,
                        selectionMode = selectionMode,
                        onSelect = CloudVideoSelectAction(entry, feedback, selectedKeys),
                        onShare = CloudVideoShareAction(entry, prn, feedback, context, sharing, selectedId, remotePlaying, commentExport, validation, libraryScope, owner, shareTarget),
                        reserveSelectionSpace = !sharingAccount,
                        itemStateKey = entryReference,
                        onAddToCollection = onAddToCollection,
                        onAddToKnownCollection = onAddToKnownCollection,
                    )
                }

            }
        }
    }
}
