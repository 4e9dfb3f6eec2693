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
// The grid's item scope is the receiver so that animateItem, which needs it, can be applied to the Box.
@Composable
fun LazyGridItemScope.LibraryEntryCard(
    entry: LibraryEntry,
    collectionsEnabled: Boolean,
    prn: Boolean,
    owner: String?,
    collectionState: PrnCollectionsState,
    collectionPickerKeys: MutableState<Set<String>>,
    collectionPicker: MutableState<Boolean>,
    collectionError: MutableState<String>,
    collectionId: MutableState<String?>,
    collectionWorking: MutableState<Boolean>,
    collections: LibraryCollectionsRepository,
    accountChange: State<Long>,
    libraryScope: CoroutineScope,
    visibleTransfers: List<SavedServerTransfer>,
    playlist: List<String>,
    selectedId: MutableState<String?>,
    cloudTransfer: State<DownloadState>,
    onSeeds: () -> Unit,
    selectionMode: Boolean,
    feedback: UiHaptics,
    selectedKeys: MutableState<List<String>>,
    context: Context,
    commentExport: State<CommentVideoExportState>,
    validation: MutableState<String>,
    sharing: MutableState<Boolean>,
    localDownload: State<DownloadState>,
    subtitleJob: State<SubtitleJob>,
    deleteTargets: MutableState<List<LibraryEntry>>,
    deleteServerError: MutableState<String>,
    subtitleTarget: MutableState<SubtitleTarget?>,
    remotePlaying: MutableState<ServerVideo?>,
    shareTarget: MutableState<LibraryEntry?>,
    videos: List<LocalVideo>,
    optionsPrevious: MutableState<DownloadOptions?>,
    optionsUrl: MutableState<String?>,
) {
        Box(modifier = Modifier.animateItem(), contentAlignment = Alignment.TopStart) {
            val local = entry.local
            // A null key turns off both collection actions below, so no tile offers them while
            // collections are disabled or nobody is signed in.
            val collectionKey = if (collectionsEnabled && owner != null) {
                collectionKey(prn, owner, entry)
            } else {
                null
            }
            // The picker needs the collection list loaded, while the direct add needs a current
            // collection id instead. Either one can be present without the other.
            val onAddToCollection: (() -> Unit)? = if (collectionsEnabled && collectionState.loaded && collectionKey != null) {
                { chooseCollection(collectionState, collectionPickerKeys, collectionPicker, collectionError, setOf(collectionKey)) }
            } else {
                null
            }
            val onAddToKnownCollection: (() -> Unit)? = if (collectionsEnabled && collectionId.value != null && collectionKey != null && owner != null) {
                {
                    collectionId.value?.let {
                        updateCollection(libraryScope, collectionWorking, collections, owner, accountChange,
                            collectionError, prn, validation, it, addKeys = setOf(collectionKey))
                    }
                }
            } else {
                null
            }
            val selected = entry.key in selectedKeys.value
            // Only PRN libraries get an item state key. Otherwise the tile receives null.
            val entryReference = if (prn) PrnCollectionKeys.entry(entry, owner) else null
            val onShare = ShareLibraryEntry(entry, prn, feedback, context, sharing, selectedId, remotePlaying, commentExport, validation, libraryScope, owner, shareTarget)
            when {
                // A local copy takes precedence: an entry with both copies shows the local tile,
                // and onServer marks the server copy. An entry with neither leaves the Box empty.
                local != null -> {
                    // While sharing is on, the share action is off. Seeding is offered only when
                    // there is an owner and the video can be seeded or uploaded. The transfer
                    // lookup matches "local_" plus the video id, so it must follow the same key
                    // format as visibleTransfers. The subtitle job marks a tile busy only for the
                    // video whose subtitle key it carries.
                    VideoTile(
                        video = local,
                        onPlay = OpenVideo(local, playlist, selectedId, prn, owner.orEmpty(), libraryScope, validation),
                        // A local delete waits until no cloud transfer is running.
                        onDelete = RemoveIfIdle(entry, cloudTransfer, deleteTargets, deleteServerError),
                        onShare = onShare,
                        onUpload = if (owner != null && (TorrentProtocol.canSeed(local) || PrnAccess.canUpload(local))) {
                            { CloudLibrary.startUpload(local) }
                        } else {
                            null
                        },
                        onSubtitles = { subtitleTarget.value = SubtitleTarget(local.subtitleKey, local.title, local.id, entry.remote) },
                        onServer = entry.remote?.available == true,
                        transferBusy = localDownload.value.busy ||
                            cloudTransfer.value.busy ||
                            commentExport.value.busy ||
                            subtitleJob.value.let { job -> job.busy && job.key == local.subtitleKey },
                        transfer = visibleTransfers.firstOrNull { transfer -> transfer.key == "local_${local.id}" }?.state,
                        selected = selected,
                        selectionMode = selectionMode,
                        onSelect = ToggleEntrySelection(entry, feedback, selectedKeys),
                        onSend = onSeeds,
                        shareEnabled = !sharing.value,
                        privateCollectionKey = entryReference,
                        onCollection = onAddToCollection ?: onAddToKnownCollection,
                        // The options sheet opens on the video's source with audio chosen.
                        onAudio = DownloadLink.normalize(local.sourceUrl)?.let { link ->
                            { optionsPrevious.value = DownloadOptions(audioOnly = true).forSource(link); optionsUrl.value = link.url }
                        },
                    )
                }

                // Reached only when the entry has no local copy.
                entry.remote != null -> {
                    val remote = entry.remote
                    // Unlike the local tile, the server tile's busy flag ignores the subtitle job.
                    // Transfers match on "cloud_", owner, "_" and id, for example "cloud_a_7" for
                    // owner a and id 7. existsLocally is true when any local video's id equals the
                    // remote offlineId.
                    ServerVideoTile(
                        video = remote,
                        onPlay = OpenLibraryMedia(remote, videos, playlist, this@Box, selectedId, remotePlaying, prn, owner.orEmpty(), libraryScope, validation),
                        onDownload = { CloudLibrary.startOffline(remote) },
                        onSubtitles = {
                            val copy = videos.firstOrNull { it.id == remote.offlineId }
                            subtitleTarget.value = SubtitleTarget(copy?.subtitleKey ?: "server_${remote.owner}_${remote.id}", remote.title, copy?.id, remote)
                        },
                        existsLocally = videos.any { it.id == remote.offlineId },
                        transfer = visibleTransfers.firstOrNull { transfer ->
                            transfer.key == "cloud_${remote.owner}_${remote.id}"
                        }?.state,
                        busy = cloudTransfer.value.busy ||
                            localDownload.value.busy ||
                            commentExport.value.busy,
                        onDelete = SelectForDelete(entry, deleteTargets, deleteServerError),
                        selected = selected,
                        selectionMode = selectionMode,
                        onSelect = ToggleEntrySelection(entry, feedback, selectedKeys),
                        onShare = onShare,
                        shareEnabled = !sharing.value,
                        privateCollectionKey = entryReference,
                        onCollection = onAddToCollection ?: onAddToKnownCollection,
                    )
                }

            }
        }
}
