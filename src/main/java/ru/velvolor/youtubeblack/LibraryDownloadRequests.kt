/*
 * Drives the library screen's entry dialogs and the download request flow through Compose state
 * holders that the caller owns and passes in. Opening an entry first closes the menu, rename and
 * delete dialogs, then sets the share choice and the shown entry. A download starts in
 * startDownload, which checks the typed link and sends it to the other section, the playlist
 * picker, the configure step or requestDownload. requestDownload stores the urls, options and
 * flags in pending state and launches the permission request. permissionResult then reads and
 * clears that pending state and continues in a coroutine, so it depends on requestDownload having
 * run first.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Clears the menu, rename and delete holders before setting the share entry, so only the share
 * view for the selected entry stays open. The share choice is reset to a default
 * CommentVideoShareChoice each time.
 */
fun openEntry(
    selected: LibraryEntry,
    openMenu: MutableState<LibraryEntry?>,
    renameDraft: MutableState<String?>,
    deleteTarget: MutableState<ServerVideo?>,
    commentShareDialog: MutableState<CommentVideoShareChoice?>,
    open: MutableState<LibraryEntry?>
) {
    setMenuEntry(openMenu, null)
    setRenameDraft(renameDraft, null)
    setDeleteTarget(deleteTarget, null)
    setShareChoice(commentShareDialog, CommentVideoShareChoice())
    setShareEntry(open, selected)
}

fun openEntryAlt(
    selected: LibraryEntry,
    openMenu: MutableState<LibraryEntry?>,
    renameDraft: MutableState<String?>,
    deleteTarget: MutableState<ServerVideo?>,
    commentShareDialog: MutableState<CommentVideoShareChoice?>,
    open: MutableState<LibraryEntry?>
) {
    setMenuEntry(openMenu, null)
    setRenameDraft(renameDraft, null)
    setDeleteTarget(deleteTarget, null)
    // Unlike openEntry, the share choice here starts with both voice and text excluded.
    setShareChoice(commentShareDialog, CommentVideoShareChoice(includeVoice = false, includeText = false))
    setShareEntry(open, selected)
}

fun clearEntryMenu(state: MutableState<LibraryEntry?>) {
    setMenuEntry(state, null)
}

fun clearEntryLink(state: MutableState<LibraryEntry?>) {
    setShareEntry(state, null)
}

/**
 * Closes the shown entry and the rename and delete dialogs; the menu entry and share choice
 * holders are left unchanged.
 */
fun clearEntryAndDialogs(
    open: MutableState<LibraryEntry?>,
    renameDraft: MutableState<String?>,
    deleteTarget: MutableState<ServerVideo?>
) {
    setShareEntry(open, null)
    setRenameDraft(renameDraft, null)
    setDeleteTarget(deleteTarget, null)
}

/**
 * A new holder starts as an empty string.
 */
fun newStringState(): MutableState<String> {
    return mutableStateOf("")
}

private fun stringStateValue(state: MutableState<String>): String {
    return state.value
}

/**
 * A new holder starts as false; newBooleanState2 creates the same kind of holder.
 */
fun newBooleanState(): MutableState<Boolean> {
    return mutableStateOf(false)
}

private fun booleanStateValue(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setBooleanState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun newBooleanState2(): MutableState<Boolean> {
    return mutableStateOf(false)
}

private fun booleanStateValue2(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setBooleanState2(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun listStateValue(state: MutableState<List<String>>): List<String> {
    return state.value
}

private fun downloadOptionsStateValue(state: MutableState<DownloadOptions?>): DownloadOptions? {
    return state.value
}

private fun booleanStateValue3(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setBooleanState3(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun booleanStateValue4(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setBooleanState4(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun stringStateValue2(state: MutableState<String?>): String? {
    return state.value
}

private fun downloadOptionsStateValue2(state: MutableState<DownloadOptions?>): DownloadOptions? {
    return state.value
}

private fun booleanStateValue5(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setBooleanState5(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun stringStateValue3(state: MutableState<String?>): String? {
    return state.value
}

private fun playlistStateValue(state: MutableState<YoutubePlaylist?>): YoutubePlaylist? {
    return state.value
}

private fun booleanStateValue6(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setBooleanState6(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun loginTargetStateValue(state: MutableState<YoutubeLoginTarget?>): YoutubeLoginTarget? {
    return state.value
}

private fun pairStateValue(state: MutableState<Pair<YoutubeLoginTarget, DownloadChoices>?>): Pair<YoutubeLoginTarget, DownloadChoices>? {
    return state.value
}

/**
 * Runs with the permission launcher's result. It takes the pending request that requestDownload
 * stored, resets the urls and flags, and passes the values to a requestDownload overload that
 * takes the url list first.
 */
fun permissionResult(
    scope: CoroutineScope,
    pendingUrls: MutableState<List<String>>,
    pendingOptions: MutableState<DownloadOptions?>,
    pendingRequiresYoutube: MutableState<Boolean>,
    pendingAnonymousChoice: MutableState<Boolean>,
    context: Context,
    collectionsEnabled: Boolean,
    onMediaSelected: (Boolean) -> Unit,
    urlState: MutableState<String>,
    collectionTab: MutableIntState,
    collectionId: MutableState<String?>,
    validation: MutableState<String>,
    result: Map<String, Boolean>
) {
    // toList copies the list, so the coroutine keeps its own urls after the holder is set to an
    // empty list below.
    val urls = listStateValue(pendingUrls).toList()
    val options = downloadOptionsStateValue(pendingOptions)
    val requiresYoutube = booleanStateValue3(pendingRequiresYoutube)
    val anonymousChoice = booleanStateValue4(pendingAnonymousChoice)
    // The urls and both flags are reset before the coroutine starts, so a second callback finds an
    // empty url list and false flags.
    setPendingUrls(pendingUrls, emptyList())
    setBooleanState3(pendingRequiresYoutube, false)
    setBooleanState4(pendingAnonymousChoice, false)
    scope.launch {
        // If no options were pending, return@launch ends the coroutine and no download is
        // requested.
        requestDownload(
            urls,
            context,
            options ?: return@launch,
            requiresYoutube,
            anonymousChoice,
            collectionsEnabled,
            onMediaSelected,
            urlState,
            collectionTab,
            collectionId,
            validation
        )
    }
}

/**
 * Records a download request in the pending holders for permissionResult, then asks for the
 * permissions the current settings need. requiresYouTube defaults to true only when the options
 * use the YouTube session and that session is enabled.
 */
internal fun requestDownload(
    context: Context,
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    pendingUrls: MutableState<List<String>>,
    pendingOptions: MutableState<DownloadOptions?>,
    pendingRequiresYoutube: MutableState<Boolean>,
    pendingAnonymousChoice: MutableState<Boolean>,
    urls: List<String>,
    options: DownloadOptions,
    anonymousChoice: Boolean = false,
    requiresYouTube: Boolean = (options.usesYoutubeSession && YoutubeSession.isEnabled(context))
) {
    // An empty list, such as a playlist with no links, stores nothing and opens no permission
    // dialog.
    if (urls.isEmpty()) {
        return
    }
    val settings = SealDownloadSettings.read(context)
    // These four holders are what permissionResult reads once the permission dialog returns.
    setPendingUrls(pendingUrls, urls)
    setPendingOptions(pendingOptions, options)
    setBooleanState3(pendingRequiresYoutube, requiresYouTube)
    setBooleanState4(pendingAnonymousChoice, anonymousChoice)
    // Only the permissions the current settings rely on are requested
    val required = mutableListOf<String>().also { perms ->
        if (settings.notifications) perms += "android.permission.POST_NOTIFICATIONS"
        // Example: with notifications on, SDK 36 and PEERS_FIRST, only POST_NOTIFICATIONS is
        // requested; on SDK 37 ACCESS_LOCAL_NETWORK is added as well.
        if (Build.VERSION.SDK_INT >= 37 && settings.transferMode == TransferMode.PEERS_FIRST) {
            perms += "android.permission.ACCESS_LOCAL_NETWORK"
        }
    }
    // The launcher is called even when the list is empty because both settings are off.
    launcher.launch(required.toTypedArray())
}

/**
 * Handles a typed or given link and picks one of four outcomes: hand it to the other section, show
 * the playlist picker, open the configure step, or request a download at once. Errors are shown
 * through downloadMessage together with a reject haptic.
 */
internal fun startDownload(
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
    directText: String = downloadTextValue(downloadText),
    configureFirst: Boolean = false
) {
    val settings = SealDownloadSettings.read(context)
    val normalized = DownloadLink.normalize(directText)
    // The link is handed over when its restricted status differs from this section. For example,
    // prnAccess false with a restricted url gives true != false, so the link goes to the other
    // section.
    if (normalized != null && PrnAccess.isRestrictedUrl(normalized.url) != prnAccess) {
        // The link belongs to the other section, so it is handed over there
        keyboardController?.hide()
        setDownloadText(downloadText, "")
        // If the other section takes the link, nothing else happens here. The text was already
        // cleared above in either case.
        if (!openInOtherSection(normalized.url)) {
            haptics.reject()
            setDownloadMessage(downloadMessage, "Эта ссылка доступна в отдельном разделе")
            return
        }
    } else {
        // In the restricted section, access is refreshed and a message is shown, but the download
        // is not started.
        if (prnAccess && !PrnAccess.canUseNow()) {
            PrnAccess.refresh()
            setDownloadMessage(downloadMessage, "Для этого раздела нужен Pro")
            return
        }
        // A playlist url is only looked for when the whole-playlist setting is on. Otherwise
        // playlist links are treated as plain video links.
        val playlistUrl = if (settings.wholePlaylist) normalizeYoutubePlaylist(directText) else null
        val videoUrl = DownloadLink.normalize(directText)?.url
        // An error is shown only when neither a playlist nor a video url could be found. The
        // message mentions playlists only when the whole-playlist setting is on.
        if (playlistUrl == null && videoUrl == null) {
            haptics.reject()
            setDownloadMessage(
                downloadMessage,
                if (settings.wholePlaylist) {
                    "Нужна ссылка на видео или плейлист YouTube"
                } else {
                    "Нужна ссылка на видео"
                }
            )
            return
        }
        haptics.confirm()
        setDownloadMessage(downloadMessage, "")
        keyboardController?.hide()
        setConfigureOptions(configureOptions, null)
        // configureOnce is true only when this call asks for configuration that the setting would
        // not give anyway. Example: configureFirst true with configureBeforeDownload false gives
        // true; with the setting on, it gives false.
        setBooleanState5(configureOnce, configureFirst && !settings.configureBeforeDownload)
        // A playlist url wins over the configure step, so whole-playlist links always go to the
        // picker.
        when {
            playlistUrl != null -> {
                setPlaylistUrl(playlistPickerUrl, playlistUrl)
            }
            configureFirst || settings.configureBeforeDownload -> {
                setConfigureUrl(configureUrl, videoUrl)
            }
            else -> {
                // This branch is reached only when playlistUrl is null, so the check above has
                // already made sure videoUrl is set. The null test is there so the compiler
                // accepts it.
                if (videoUrl != null) {
                    requestDownload(
                        context,
                        launcher,
                        pendingUrls,
                        pendingOptions,
                        pendingRequiresYoutube,
                        pendingAnonymousChoice,
                        listOf(videoUrl),
                        automaticDownloadOptions(
                            context,
                            SealDownloadSettings.initialAudioOnly(context, audioOnly),
                            videoUrl
                        )
                    )
                }
            }
        }
    }
}

/**
 * Closes the playlist picker by setting its url holder to null.
 */
fun clearStringState(state: MutableState<String?>) {
    setPlaylistUrl(state, null)
}

@Composable
fun clearStringButton(state: MutableState<String?>) {
    TextButton(
        onClick = { clearStringState(state) },
        content = { Text("Отмена") }
    )
}

/**
 * Setting the holder to null hides the playlist dialog that reads it.
 */
fun clearPlaylistState(state: MutableState<YoutubePlaylist?>) {
    setPlaylist(state, null)
}

@Composable
fun playlistTitleText(playlist: YoutubePlaylist) {
    Text(text = playlist.title)
}

@Composable
fun playlistQueueText(playlist: YoutubePlaylist) {
    // The count shown is the size of playlist.links, the same list that the download action
    // queues.
    Text(text = "В очередь будут добавлены доступные ролики из плейлиста · ${playlist.links.size}")
}

@Composable
fun playlistDownloadButton(
    context: Context,
    audioOnly: Boolean,
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    playlist: YoutubePlaylist,
    shownPlaylist: MutableState<YoutubePlaylist?>,
    pendingUrls: MutableState<List<String>>,
    pendingOptions: MutableState<DownloadOptions?>,
    pendingRequiresYoutube: MutableState<Boolean>,
    pendingAnonymousChoice: MutableState<Boolean>
) {
    // The action is rebuilt only when context, audioOnly, launcher or playlist changes. The state
    // holders are not keys, so the ones captured on the first build of each key set are used.
    val action = remember(context, audioOnly, launcher, playlist) {
        playlistDownloadAction(
            context,
            audioOnly,
            playlist,
            shownPlaylist,
            launcher,
            pendingUrls,
            pendingOptions,
            pendingRequiresYoutube,
            pendingAnonymousChoice
        )
    }
    TextButton(
        onClick = action,
        content = { Text("Добавить") }
    )
}

/**
 * Returns the click handler used by playlistDownloadButton. The handler closes the playlist dialog
 * and then queues every playlist link with one set of automatic options.
 */
fun playlistDownloadAction(
    context: Context,
    audioOnly: Boolean,
    playlist: YoutubePlaylist,
    shownPlaylist: MutableState<YoutubePlaylist?>,
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    pendingUrls: MutableState<List<String>>,
    pendingOptions: MutableState<DownloadOptions?>,
    pendingRequiresYoutube: MutableState<Boolean>,
    pendingAnonymousChoice: MutableState<Boolean>
): () -> Unit {
    return {
        setPlaylist(shownPlaylist, null)
        // The automatic options are built without a video url, unlike the single-video path in
        // startDownload.
        val option = automaticDownloadOptions(context, SealDownloadSettings.initialAudioOnly(context, audioOnly))
        // The playlist title is cut to its first 180 characters before it is stored in the
        // options.
        requestDownload(
            context,
            launcher,
            pendingUrls,
            pendingOptions,
            pendingRequiresYoutube,
            pendingAnonymousChoice,
            playlist.links,
            option.copy(playlistTitle = playlist.title.take(180))
        )
    }
}

/**
 * Cancels the playlist dialog without queueing anything.
 */
@Composable
fun clearPlaylistButton(state: MutableState<YoutubePlaylist?>) {
    TextButton(
        onClick = { clearPlaylistState(state) },
        content = { Text("Отмена") }
    )
}

// State writers: each stores the value into the caller's state holder.
private fun <T> setConfigureOptions(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setConfigureUrl(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setDeleteTarget(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setDownloadMessage(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setDownloadText(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setMenuEntry(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setPendingOptions(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setPendingUrls(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setPlaylist(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setPlaylistUrl(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setRenameDraft(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setShareChoice(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setShareEntry(state: MutableState<T>, value: T) { state.value = value }
/**
 * Reads the holder's current value. startDownload uses it as the default for directText, so the
 * typed text is used when no text is passed in.
 */
private fun <T> downloadTextValue(state: MutableState<T>): T = state.value
