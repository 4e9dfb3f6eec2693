package ru.velvolor.youtubeblack

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

// The library screen's login, download, selection and snackbar helpers, plus the composable that
// lays out the library content.
// Members used here but declared elsewhere in this file:
//   private fun readDockPadding(state: MutableState<Dp>): Dp
//   private fun readDockText(state: MutableState<String>): String
//   fun readSelection(state: MutableState<List<String>>): List<String>
//   private fun readSelectedItem(state: MutableState<String>): String
//   fun setSubtitleTarget(state: MutableState<SubtitleTarget?>, target: SubtitleTarget?)
//   fun setMessage(state: MutableState<String?>, message: String?)
//   fun setLoginMessage(state: MutableState<String>, message: String)
//   fun setSelection(state: MutableState<List<String>>, selection: List<String>)
//   fun setSelectedItem(state: MutableState<String?>, item: String?)
//   private fun setLoginDialogVisible(state: MutableState<Boolean>, visible: Boolean)
//   private fun setLoginTarget(state: MutableState<YoutubeLoginTarget?>, target: YoutubeLoginTarget?)
//   private fun setLoginChoices(state: MutableState<Pair<YoutubeLoginTarget, DownloadChoices>?>, choices: Pair<YoutubeLoginTarget, DownloadChoices>?)
//   fun requestDownload(context: Context, launcher: ManagedActivityResultLauncher<*, *>, filterState: MutableState<*>, dockTextState: MutableState<*>, queueState: MutableState<*>, resultState: MutableState<*>, items: List<String>, options: DownloadOptions, subtitles: Boolean, replace: Boolean (has a default value))
//   fun dockQueryChanged(dockText: MutableState<String>, searchState: MutableState<*>, text: String)
//   fun dockSizeChanged(density: Density, dockSize: MutableState<*>, size: IntSize)
//   fun dockActionClicked(...), refreshLibrary(...), BoxScope.LibraryRefreshContent(...)
//   private fun DownloadDock(label: String, onQuery: (String) -> Unit, onAction: () -> Unit, modifier: Modifier)

internal fun clearSelectedItemIfMatches(item: String, selectedItem: MutableState<String?>) {
    // Clears only when the stored selection is still this item. A different item selected in the
    // meantime stays selected.
    if (readSelectedItem(selectedItem) == item) {
        setSelectedItem(selectedItem, null)
    }
}

internal fun downloadSelectedItem(
    item: String,
    selectedItem: MutableState<String?>,
    context: Context,
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    filterState: MutableState<List<String>>,
    dockTextState: MutableState<DownloadOptions?>,
    queueState: MutableState<Boolean>,
    resultState: MutableState<Boolean>,
    options: DownloadOptions,
    subtitles: Boolean,
) {
    // The selection is cleared before the download is requested, so the item is deselected
    // whatever requestDownload does. The download covers this one item only, and replace keeps its
    // default.
    setSelectedItem(selectedItem, null)
    requestDownload(context, launcher, filterState, dockTextState, queueState, resultState, listOf(item), options, subtitles)
}

/**
 * Only the Queued outcome starts work: the download service is kicked before the message is set.
 * Every other outcome just reports a message.
 */
private fun loginResult(context: Context, message: MutableState<String>, result: YoutubeLoginQueueResult) {
    when (result) {
        YoutubeLoginQueueResult.Queued -> {
            DownloadService.kick(context)
            setLoginMessage(message, "Скачивание возобновлено")
        }
        YoutubeLoginQueueResult.AlreadyAvailable -> setLoginMessage(message, "Уже в библиотеке")
        YoutubeLoginQueueResult.AlreadyRunning -> setLoginMessage(message, "Загрузка уже идёт")
        YoutubeLoginQueueResult.NoLongerPending -> setLoginMessage(message, "Повтор не требуется")
        // Handled by the caller, which asks the user to pick formats again.
        is YoutubeLoginQueueResult.SelectionRequired -> Unit
    }
}

internal fun retryYoutubeLogin(
    context: Context,
    loginTarget: MutableState<YoutubeLoginTarget?>,
    loginDialogVisible: MutableState<Boolean>,
    target: YoutubeLoginTarget,
) {
    // With a session enabled, only the retry target is stored. Without one, the login dialog opens
    // and the target stays unchanged.
    if (YoutubeSession.isEnabled(context)) {
        setLoginTarget(loginTarget, target)
        return
    }
    setLoginDialogVisible(loginDialogVisible, true)
}

internal fun dismissLoginDialog(loginDialogVisible: MutableState<Boolean>) {
    setLoginDialogVisible(loginDialogVisible, false)
}

internal fun dismissLoginTarget(loginTarget: MutableState<YoutubeLoginTarget?>) {
    setLoginTarget(loginTarget, null)
}

internal fun openLoginDialog(loginTarget: MutableState<YoutubeLoginTarget?>, loginDialogVisible: MutableState<Boolean>) {
    // Clearing the target first means the target prompt and the login dialog are not both pending.
    setLoginTarget(loginTarget, null)
    setLoginDialogVisible(loginDialogVisible, true)
}

internal fun retryLogin(
    haptics: UiHaptics,
    context: Context,
    target: YoutubeLoginTarget,
    loginTarget: MutableState<YoutubeLoginTarget?>,
    loginChoices: MutableState<Pair<YoutubeLoginTarget, DownloadChoices>?>,
    message: MutableState<String>,
    choices: DownloadChoices,
) {
    // The target is cleared before enqueueing, so its prompt closes whatever the retry returns.
    setLoginTarget(loginTarget, null)
    haptics.confirm()
    val result = enqueueYoutubeLoginRetry(context, target, choices)
    // SelectionRequired stores the target with the choices used, so formats can be picked again.
    // All other results are reported through loginResult.
    if (result is YoutubeLoginQueueResult.SelectionRequired) {
        setLoginChoices(loginChoices, target to choices)
    } else {
        loginResult(context, message, result)
    }
}

internal fun dismissLoginChoices(loginChoices: MutableState<Pair<YoutubeLoginTarget, DownloadChoices>?>) {
    setLoginChoices(loginChoices, null)
}

internal fun confirmLoginSelection(
    context: Context,
    target: YoutubeLoginTarget,
    choices: DownloadChoices,
    message: MutableState<String>,
    loginChoices: MutableState<Pair<YoutubeLoginTarget, DownloadChoices>?>,
    options: DownloadOptions,
    subtitles: Boolean,
) {
    // The result is reported before the choices are cleared, and they are cleared for every
    // result. A SelectionRequired returned here produces no message, because loginResult ignores
    // it.
    loginResult(context, message, enqueueYoutubeLoginSelection(context, target, options, choices))
    setLoginChoices(loginChoices, null)
}

internal fun dismissSubtitleDialog(subtitleTarget: MutableState<SubtitleTarget?>) {
    setSubtitleTarget(subtitleTarget, null)
}

internal fun toggleSelection(haptics: UiHaptics, selection: MutableState<List<String>>, item: String) {
    haptics.selection()
    // This only adds an item that is absent, so it never introduces duplicates. New items go to
    // the end, which keeps the order of selection. For example, toggling b on [a, c] gives [a, c,
    // b], and toggling it again gives [a, c].
    setSelection(
        selection,
        if (readSelection(selection).contains(item)) readSelection(selection) - item else readSelection(selection) + item,
    )
}

internal fun clearSelection(selection: MutableState<List<String>>) {
    setSelection(selection, emptyList())
}

internal fun dismissMessage(message: MutableState<String?>) {
    setMessage(message, null)
}

@Composable
internal fun LibrarySnackbarHost(snackbarHostState: SnackbarHostState, dockHidden: Boolean, dockPadding: MutableState<Dp>) {
    // While the dock is shown, snackbars sit above it by the dock's padding. When the dock is
    // hidden, the padding is 0, because the stored value is no longer updated then.
    SnackbarHost(
        snackbarHostState,
        Modifier.padding(bottom = if (dockHidden) 0.dp else readDockPadding(dockPadding)),
    )
}

internal fun SemanticsPropertyReceiver.hideFromScreenReaders() {
    hideFromAccessibility()
}


// State writers: each stores the value into the caller's state holder.
private fun <T> setLoginChoices(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setLoginDialogVisible(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setLoginMessage(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setLoginTarget(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setMessage(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setSelectedItem(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setSelection(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setSubtitleTarget(state: MutableState<T>, value: T) { state.value = value }
private fun <T> readDockPadding(state: MutableState<T>): T = state.value
private fun <T> readDockText(state: MutableState<T>): T = state.value
private fun <T> readSelection(state: MutableState<T>): T = state.value
private fun <T> readSelectedItem(state: MutableState<T>): T = state.value
