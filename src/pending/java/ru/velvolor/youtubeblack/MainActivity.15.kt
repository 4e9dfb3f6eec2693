package ru.velvolor.youtubeblack

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// This file shows part 23 of the top-level declarations of MainActivity.kt. This part holds
// the menu of a video tile and the small handlers its items call.
// Members used here and declared in other parts:
//   private fun setMenuOpen(state: MutableState<Boolean>, open: Boolean)
//   @Composable fun transferItemContent(active: Boolean, download: DownloadState?)
//   @Composable fun transferLeadingIcon(active: Boolean)
//   fun transferItemClick(onClick: (() -> Unit)?, state: MutableState<Boolean>)
//   fun audioItemClick(onClick: () -> Unit, state: MutableState<Boolean>)
//   fun torrentItemClick(onClick: () -> Unit, state: MutableState<Boolean>)
//   @Composable fun DeleteMenuAction(selected: Boolean, onDelete: (() -> Unit)?, canDelete: Boolean, onRemove: () -> Unit)

/**
 * Нажатие на кнопку плитки: в режиме выделения вызывает onSelected, иначе открывает меню.
 */
private fun onSelectToggle(selected: Boolean, onSelected: () -> Unit, haptics: UiHaptics, menuOpen: MutableState<Boolean>) {
    // Outside selection mode a tap plays a selection haptic and opens the menu. In selection mode
    // it only calls onSelected.
    if (!selected) {
        haptics.selection()
        setMenuOpen(menuOpen, true)
    } else onSelected()
}

/** Иконка действий плитки. */
@Composable
private fun videoMenuTitle(selected: Boolean, video: LocalVideo) = Symbol(
    if (selected) Glyph.Check else Glyph.More,
    if (selected) "Выделить ${video.title}" else "Действия с видео ${video.title}",
)

private fun closeMenu(menuOpen: MutableState<Boolean>) = setMenuOpen(menuOpen, false)

@Composable
private fun ColumnScope.videoTileMenu(
    selected: Boolean,
    video: LocalVideo,
    onDelete: () -> Unit,
    canDelete: Boolean,
    onRemove: () -> Unit,
    onFavorite: () -> Unit,
    favoriteAction: PrnFavoriteAction?,
    isFavorite: Boolean,
    haptics: UiHaptics,
    hasFavoriteAction: Boolean,
    onDownload: (() -> Unit)?,
    onShare: (() -> Unit)?,
    download: DownloadState?,
    onTransfer: (() -> Unit)?,
    transferActive: Boolean,
    onAudio: () -> Unit,
    onTorrent: () -> Unit,
    menuOpen: MutableState<Boolean>,
) {
    // Restricted videos pass a null delete handler to DeleteMenuAction, while the remove handler
    // is always passed. The first argument is true only outside selection mode.
    val localProtected = PrnAccess.isRestricted(video)
    DeleteMenuAction(
        !selected,
        if (localProtected) null else {
            {
                closeMenu(menuOpen)
                onDelete()
            }
        },
        canDelete,
        {
            closeMenu(menuOpen)
            onRemove()
        },
    )
    DropdownMenuItem(
        text = {
            Text(if (video.isAudio) "Слушать" else "Смотреть")
        },
        onClick = {
            closeMenu(menuOpen)
            onFavorite()
        },
        leadingIcon = {
            Symbol(Glyph.Headphones, "Смотреть")
        },
    )
    // A null favoriteAction, or one whose enabled is null, leaves the item enabled. Only an
    // explicit enabled = false disables it.
    val favoriteEnabled = favoriteAction?.enabled != false
    // When hasFavoriteAction is true the click runs favoriteAction.toggle. If favoriteAction is
    // null, the click then only plays haptics and closes the menu. Otherwise Favorites.toggle is
    // called with the video id.
    DropdownMenuItem(
        text = { Text(if (isFavorite) "Убрать из избранного" else "В избранное") },
        onClick = {
            if (isFavorite) haptics.selection() else haptics.confirm()
            closeMenu(menuOpen)
            if (hasFavoriteAction) favoriteAction?.toggle?.invoke() else Favorites.toggle(video.id)
        },
        leadingIcon = {
            Symbol(Glyph.Star, "В избранное")
        },
        enabled = favoriteEnabled,
    )
    if (onDownload != null) {
        DropdownMenuItem(
            text = { Text("Скачать") },
            onClick = {
                closeMenu(menuOpen)
                onDownload()
            },
            leadingIcon = { Symbol(Glyph.Download, "Скачать") },
        )
    }
    if (onShare != null) {
        DropdownMenuItem(
            text = { Text("Поделиться") },
            onClick = {
                closeMenu(menuOpen)
                onShare()
            },
            leadingIcon = { Symbol(Glyph.Share, "Поделиться") },
        )
    }
    // Cancel is offered only while the download reports busy. CloudLibrary.cancel takes no video
    // id.
    if (download?.busy == true) {
        DropdownMenuItem(
            text = { Text("Отменить закачку") },
            onClick = {
                closeMenu(menuOpen)
                CloudLibrary.cancel()
            },
            leadingIcon = { Symbol(Glyph.Close, "Отменить закачку") },
        )
    }
    ServerTransferDiscardItem(download) { closeMenu(menuOpen) }
    // The item stays visible during an active transfer, so it can show its state through
    // transferItemContent. It is clickable only when a handler exists, no transfer is active, and
    // the download is neither busy nor queued.
    if (onTransfer != null || transferActive) {
        DropdownMenuItem(
            text = { videoTileStatusText(transferActive, download) },
            onClick = { videoTileOnClick(onTransfer, menuOpen) },
            leadingIcon = { videoTileIcon(transferActive) },
            enabled = onTransfer != null &&
                !transferActive &&
                download?.busy != true &&
                download?.queued != true,
        )
    }
    // Audio extraction is offered only for videos that are not audio already.
    if (!video.isAudio) {
        DropdownMenuItem(
            text = { Text("Скачать аудио") },
            onClick = { videoTileOnSecondItemClick(onAudio, menuOpen) },
            leadingIcon = { Symbol(Glyph.Headphones, "Скачать аудио") },
        )
    }
    // Seeding is offered only for non-derived videos whose id passes TorrentProtocol.validMediaId.
    if (!video.isDerived && TorrentProtocol.validMediaId(video.id)) {
        DropdownMenuItem(
            text = { Text("Раздавать торрентом") },
            onClick = { videoTileOnThirdItemClick(onTorrent, menuOpen) },
            leadingIcon = { Symbol(Glyph.Download, "Раздавать торрентом") },
        )
    }
}

// State writers: each stores the value into the caller's state holder.
private fun <T> setMenuOpen(state: MutableState<T>, value: T) { state.value = value }
