/*
 * Builds a video tile's status label and icon, click handlers that clear a shared busy flag before
 * their action, and a private wrapper that plays a local file in LibraryPlayer.
 */
package ru.velvolor.youtubeblack

import android.net.Uri
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun videoTileStatusText(uploaded: Boolean, download: DownloadState?) = Text(
    when {
        uploaded -> "Уже на сервере"
        download?.queued == true -> "В очереди"
        download?.error == true -> "Повторить отправку"
        // Only a download that is not busy lands here; a busy one falls through to the default
        // label.
        download != null && !download.busy -> "Продолжить отправку"
        else -> "Отправить на сервер"
    },
)

@Composable
internal fun videoTileIcon(uploaded: Boolean) {
    Symbol(
        if (uploaded) Glyph.Cloud else Glyph.Upload,
    )
}

// Closes the menu, then runs the optional action.
internal fun videoTileOnClick(onClick: (() -> Unit)?, manageBusy: MutableState<Boolean>) {
    manageBusy.value = false
    onClick?.invoke()
}

/**
 * Same order as videoTileOnClick, but the action is required, so it always runs after the flag is
 * cleared.
 */
internal fun videoTileOnSecondItemClick(onClick: () -> Unit, manageBusy: MutableState<Boolean>) {
    manageBusy.value = false
    onClick()
}

internal fun videoTileOnThirdItemClick(onClick: () -> Unit, manageBusy: MutableState<Boolean>) {
    manageBusy.value = false
    onClick()
}

@Composable
private fun VideoPlayer(video: LocalVideo, onBack: () -> Unit) {
    // The player gets the local file as a file URI built from video.file.
    LibraryPlayer(
        videoId = video.id,
        videoUri = Uri.fromFile(video.file),
        subtitlesKey = video.subtitleKey,
        title = video.title,
        author = video.author,
        mediaKey = privateNotesMediaKey(video),
        restrictedMedia = PrnAccess.isRestricted(video),
        onBack = onBack,
    )
}
