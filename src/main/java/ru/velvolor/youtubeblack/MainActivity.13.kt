package ru.velvolor.youtubeblack

import android.graphics.Bitmap
import androidx.compose.foundation.combinedClickable
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
internal fun VideoTile(
    video: LocalVideo,
    onPlay: () -> Unit,
    onDelete: () -> Unit,
    onShare: () -> Unit,
    onUpload: (() -> Unit)? = null,
    onSubtitles: () -> Unit,
    onServer: Boolean = false,
    transferBusy: Boolean = false,
    transfer: DownloadState? = null,
    selected: Boolean = false,
    selectionMode: Boolean = false,
    onSelect: () -> Unit = {},
    onSend: () -> Unit = {},
    shareEnabled: Boolean = true,
    privateCollectionKey: String? = null,
    onCollection: (() -> Unit)? = null,
    onRemoveCollection: (() -> Unit)? = null,
) {
    val scheme = MaterialTheme.colorScheme
    val haptics = rememberUiHaptics()
    // Keyed on selectionMode so a tap toggles selection while selecting and plays otherwise.
    // Haptic feedback fires only on play.
    val onClick = remember(selectionMode, onSelect, onPlay, haptics) {
        {
            if (selectionMode) {
                onSelect()
            } else {
                haptics.selection()
                onPlay()
            }
        }
    }
    val favorites by Favorites.entries.collectAsState()
    val protectedFile = PrnAccess.isRestricted(video)
    // Only restricted files get a private favorite. Without an explicit key, the key is derived
    // from the video and the current credentials' owner, which may be null.
    val privateFavorite = if (protectedFile) {
        rememberPrnFavorite(privateCollectionKey ?: PrnCollectionKeys.local(video, CloudLibrary.credentials()?.owner))
    } else null
    // Restricted files read their favorite state from the private collection, never from the
    // shared Favorites set.
    val favorite = if (privateFavorite != null) privateFavorite.selected else favorites.contains(video.id)
    // Plain remember with no key, so this starts false whenever the tile enters composition.
    val selectedState = remember { mutableStateOf(false) }
    // Смена аккаунта, как и смена файла, заново строит миниатюру.
    val accountChange by Account.changes.collectAsState()
    // Holds null until the IO-thread load finishes, so the cover must handle a missing bitmap.
    val thumbnail = produceState<Bitmap?>(null, video.file.absolutePath, video.file.lastModified(), accountChange) {
        value = withContext(Dispatchers.IO) { videoThumbnail(video) }
    }
    val isAudio = video.isAudio

    MediaCardLayout(
        isAudio = isAudio,
        modifier = Modifier
            .combinedClickable(
                onLongClickLabel = "Выделить",
                onLongClick = onSelect,
                onClickLabel = "${if (selectionMode) "Выделить" else if (video.isAudio) "Слушать" else "Смотреть"} ${video.title}",
                onClick = onClick,
            ),
        selected = selected,
        cover = {
            videoTileMediaCard(selectionMode, selected, favorite, video, scheme, onServer, transfer, thumbnail, this)
        },
        actions = {
            videoTileActions(onSelect, onClick, video, scheme, transfer, selectionMode, haptics, selectedState, transferBusy, onSend, shareEnabled, onDelete, privateFavorite, favorite, protectedFile, onCollection, onRemoveCollection, onUpload, onServer, onSubtitles, onShare, this)
        },
    )
}
