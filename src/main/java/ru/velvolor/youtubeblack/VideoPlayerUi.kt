/*
 * Builds the Compose UI of the video player screen. VideoPlayerDialog hosts the content either as
 * a full-screen surface inside an activity or inside a full-screen Dialog. VideoPlayerLayout
 * splits the space it gets between a video slot and a column holding the title, author, actions
 * and notes. It uses a side-by-side split on wide screens and a compact header while typing.
 * VideoPlayerActions fills the actions row: share and subtitles buttons plus an overflow menu for
 * offline, upload and delete. Callers supply the video, actions and notes as composable slots, so
 * the layout decides only sizes and placement.
 */
package ru.velvolor.youtubeblack

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Called first in both branches, VideoPlayerOrientation runs whether the player is shown in an
 * activity or in a dialog.
 */
@Composable
fun VideoPlayerDialog(
    onDismiss: () -> Unit,
    inActivity: Boolean = false,
    content: @Composable () -> Unit
) {
    VideoPlayerOrientation()
    if (inActivity) {
        val focusManager = LocalFocusManager.current
        val keyboard = LocalSoftwareKeyboardController.current
        // Keyed on Unit, this runs once when the player enters composition, so focus and the
        // keyboard left over from the previous screen are dropped.
        LaunchedEffect(Unit) {
            focusManager.clearFocus(force = true)
            keyboard?.hide()
        }
        // The == true check treats a missing activity the same as not being in picture-in-picture.
        val inPip = videoPlayerActivity()?.inVideoPictureInPicture == true
        // While in picture-in-picture the handler is disabled, so back presses there do not call
        // onDismiss.
        BackHandler(enabled = !inPip, onBack = onDismiss)
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
            // In picture-in-picture no inset padding is applied, so the content fills the small
            // window.
            Box(Modifier
                .fillMaxSize()
                .then(if (inPip) Modifier else Modifier
                    .safeDrawingPadding()
                    .imePadding())) { content() }
        }
    } else {
        // Taps outside do not dismiss the dialog, and the platform width is off so fillMaxSize
        // covers the screen. Since decorFitsSystemWindows is false, the Box below applies the
        // system and keyboard insets itself.
        Dialog(
            onDismissRequest = onDismiss,
            properties = DialogProperties(
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false
            )
        ) {
            Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
                Box(
                    Modifier
                        .fillMaxSize()
                        .safeDrawingPadding()
                        .imePadding()
                ) { content() }
            }
        }
    }
}

@Composable
fun VideoPlayerLayout(
    title: String,
    author: String,
    typing: Boolean,
    playing: Boolean,
    onClose: () -> Unit,
    onToggle: () -> Unit,
    video: @Composable (Modifier) -> Unit,
    actions: @Composable () -> Unit,
    notes: @Composable (Modifier) -> Unit,
    modifier: Modifier = Modifier
) {
    // Example: 1200x800 dp while not typing gives 1200 >= 600 and 1200 > 1000, so the layout is
    // wide: the video is 720 dp wide and the column 480 dp at the right. At 400x800 it is not
    // wide, and videoH = min(225, 400) = 225, leaving 575 dp for the column at the bottom.
    BoxWithConstraints(modifier.fillMaxSize()) {
        // Side-by-side layout on wide screens while not typing
        val wide = maxWidth >= 600.dp && maxWidth > maxHeight * 1.25f && !typing
        val videoH = minOf(maxWidth * 9f / 16f, maxHeight * 0.5f)
        // While typing, the video slot is not composed at all, so the column gets the whole box.
        if (!typing) video(
            if (wide) Modifier
                .width(maxWidth * 0.6f)
                .fillMaxHeight() else Modifier
                .fillMaxWidth()
                .height(videoH)
        )
        // The column mirrors the video size: the remaining 40% of the width when wide, or the
        // height left under the video otherwise. The horizontal padding is added after the size,
        // so it sits inside those bounds.
        Column(
            (if (typing) Modifier.fillMaxSize() else if (wide) Modifier
                .width(maxWidth * 0.4f)
                .fillMaxHeight()
                .align(Alignment.CenterEnd) else Modifier
                .fillMaxWidth()
                .height(maxHeight - videoH)
                .align(Alignment.BottomCenter))
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The typing header keeps only close, a one-line title and a play/pause toggle, so it
            // fits above the keyboard.
            if (typing) Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onClose) { ComposableSingletonsVideoPlayerUi.closeIcon() }
                Text(
                    title,
                    Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleSmall
                )
                IconButton(onClick = onToggle) {
                    Symbol(
                        if (playing) Glyph.Pause else Glyph.Play,
                        if (playing) "Приостановить видео" else "Продолжить видео"
                    )
                }
            }
            else {
                Text(
                    title,
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 10.dp),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleMedium
                )
                // A blank author is omitted rather than leaving an empty line.
                if (author.isNotBlank()) Text(
                    author,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall
                )
                actions()
                PencilDivider()
            }
            // Weight 1 gives the notes whatever column height is left after the header or the
            // title, author and actions.
            notes(Modifier.fillMaxWidth().weight(1f))
        }
    }
}

@Composable
fun VideoPlayerActions(
    favorite: @Composable () -> Unit,
    onShare: (() -> Unit)?,
    onSubtitles: (() -> Unit)?,
    onOffline: (() -> Unit)?,
    onUpload: (() -> Unit)?,
    onDelete: (() -> Unit)?,
    transferBusy: Boolean,
    onInteraction: () -> Unit = {},
    enabled: Boolean = true
) {
    // The menu's open state lives here, and the effect closes an open menu as soon as the row
    // becomes disabled.
    var menu by remember { mutableStateOf(false) }
    LaunchedEffect(enabled) { if (!enabled) menu = false }
    Row(Modifier.fillMaxWidth().heightIn(min=48.dp), verticalAlignment = Alignment.CenterVertically) {
        favorite()
        // Each button calls onInteraction before its own callback, so the caller sees every tap
        // first.
        if (onShare != null) IconButton(onClick = {onInteraction(); onShare()}, enabled = enabled) { ComposableSingletonsVideoPlayerUi.shareIcon() }
        if (onSubtitles != null) IconButton(onClick = {onInteraction(); onSubtitles()}, enabled = enabled) { ComposableSingletonsVideoPlayerUi.subtitlesIcon() }
        Spacer(Modifier.weight(1f))
        // The overflow button appears only when at least one of offline, upload or delete is
        // given.
        if (onOffline != null || onUpload != null || onDelete != null) Box {
            IconButton(onClick = { onInteraction(); menu = true }, enabled = enabled) { ComposableSingletonsVideoPlayerUi.moreIcon() }
            ExpressiveMenu(menu, { menu = false }) {
                onOffline?.let {
                    DropdownMenuItem(
                        { ComposableSingletonsVideoPlayerUi.downloadOfflineText() },
                        {
                            // The menu is closed before the action runs, so it is already gone if
                            // the callback changes the screen.
                            menu = false; onInteraction(); it()
                        },
                        leadingIcon = { ComposableSingletonsVideoPlayerUi.downloadIcon() },
                        enabled = enabled && !transferBusy
                    )
                }
                // Like the offline item, upload and delete are disabled while transferBusy is
                // true, but share and subtitles are not.
                onUpload?.let { DropdownMenuItem({ ComposableSingletonsVideoPlayerUi.sendToServerText() }, { menu = false; onInteraction(); it() }, leadingIcon = { ComposableSingletonsVideoPlayerUi.uploadIcon() }, enabled = enabled && !transferBusy) }
                onDelete?.let { DropdownMenuItem({ ComposableSingletonsVideoPlayerUi.deleteText() }, { menu = false; onInteraction(); it() }, leadingIcon = { ComposableSingletonsVideoPlayerUi.deleteIcon() }, enabled = enabled && !transferBusy) }
            }
        }
    }
}
