package ru.velvolor.youtubeblack

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.UriHandler

// This file shows part of the SealExtraSettingsScreens file class. This part holds the
// About screen's project link buttons and copy-info action, plus small state setters and
// readers used by the Seal settings screens. It uses these members declared in other parts:
// private fun openLink(handler: UriHandler, state: MutableState<String>, s: String)
// private fun setDialogVisible(state: MutableState<Boolean>, z: Boolean)

// --- File-level settings/command helpers ---

private fun interactionLongValue(state: State<Long>): Long = state.value

private fun commandLongValue(state: State<Long>): Long = state.value

/**
 * Compose sees the assignment, not changes made inside the list, so pass a new list each time.
 */
private fun setSavedCommands(
    state: MutableState<List<SavedCommand>>,
    value: List<SavedCommand>,
) {
    state.value = value
}

private fun setCommandNames(
    state: MutableState<List<String>>,
    value: List<String>,
) {
    state.value = value
}

private fun setCommandQuery(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

private fun setSelectedCommand(
    state: MutableState<SavedCommand?>,
    value: SavedCommand?,
) {
    state.value = value
}

private fun setSelectedKeys(
    state: MutableState<Set<String>?>,
    value: Set<String>?,
) {
    state.value = value
}

private fun setCommandFilter(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

private fun setCommandFieldOne(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

private fun setCommandFieldTwo(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

private fun setCommandFieldThree(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

private fun setCommandDraft(
    state: MutableState<String?>,
    value: String?,
) {
    state.value = value
}

private fun setCopyNotice(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

private fun openTelegramLink(handler: UriHandler, notice: MutableState<String>) {
    openLink(handler, notice, "https://t.me/example_channel")
}

private fun showAboutDialog(state: MutableState<Boolean>) {
    setDialogVisible(state, true)
}

private fun hideAboutDialog(state: MutableState<Boolean>) {
    setDialogVisible(state, false)
}

/**
 * Builds three lines: "YouTube Black <name> (<version>)", "Android <release> (API <sdk>)", then
 * the device ABIs joined with ", " and no trailing newline.
 */
private fun copyAppInfo(manager: ClipboardManager, app: InstalledApp, notice: MutableState<String>) {
    val text = buildString {
        append("YouTube Black ").append(app.name).append(" (").append(app.version).append(")\n")
        append("Android ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n")
        append(Build.SUPPORTED_ABIS.joinToString())
    }
    // Replaces whatever the clipboard held; the label "YouTube Black" is the clip description and
    // is not part of the copied text.
    manager.setPrimaryClip(ClipData.newPlainText("YouTube Black", text))
    // The notice is set only after setPrimaryClip returns, so it never appears if that call
    // throws.
    setCopyNotice(notice, "Сведения скопированы")
}

@Composable
private fun AboutProjectLinksButtons(
    handler: UriHandler,
    notice: MutableState<String>
) = Column(
    horizontalAlignment = Alignment.Start,
    verticalArrangement = Arrangement.Top
) {
    // Buttons render top to bottom in this order, aligned to the start edge, and each one passes
    // the shared notice state to openLink.
    TextButton(
        content = { Text("yt-dlp / YouTube Black") },
        onClick = { openLink(handler, notice, "https://github.com/yt-dlp/yt-dlp") }
    )
    TextButton(
        content = { Text("youtubedl-android") },
        onClick = { openLink(handler, notice, "https://github.com/JunkFood02/youtubedl-android") }
    )
    TextButton(
        content = { Text("NewPipe Extractor") },
        onClick = {
            openLink(
                handler,
                notice,
                "https://github.com/TeamNewPipe/NewPipeExtractor"
            )
        }
    )
    TextButton(
        content = { Text("FFmpeg") },
        onClick = { openLink(handler, notice, "https://ffmpeg.org/") }
    )
}


@Composable
private fun CloseNoticeButton(dialogVisible: MutableState<Boolean>) {
    // This button only hides the dialog; showAboutDialog is the one path here that makes it
    // visible.
    TextButton(
        content = { Text("Закрыть") },
        onClick = { setDialogVisible(dialogVisible, false) }
    )
}
