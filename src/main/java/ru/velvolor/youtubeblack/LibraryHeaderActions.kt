/*
 * Header-menu and filter actions for a library screen. The caller owns the Compose state objects
 * (menuOpen, tab, libraryQuery, entries, collectionPrivate and others) and passes them in. These
 * functions write to that state, play haptic feedback and hand work to
 * LibraryCollectionsRepository, DownloadService intents or login-retry helpers. Most menu handlers
 * close the menu first by setting menuOpen to false. The few composables only choose which Symbol
 * or chip to draw from the current state.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import android.content.Intent
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Maps each item through collectionKey, dropping null keys and duplicates, and sends the resulting
 * set to updateCollection under the chosen collection name. If no name is chosen because the
 * favorites override does not apply and libraryQuery is null, nothing is sent.
 */
fun collectionsLoaded(
    items: List<LibraryEntry>,
    isFavorites: Boolean,
    menuOpen: MutableState<Boolean>,
    selectedKey: String,
    tab: MutableIntState,
    libraryQuery: MutableState<String?>,
    entries: MutableState<List<String>>,
    scope: CoroutineScope,
    refreshing: MutableState<Boolean>,
    libraryCollectionsRepository: LibraryCollectionsRepository,
    epoch: State<Long>,
    collectionError: MutableState<String>,
    validation: MutableState<String>
) {
    // The menu closes before the target is checked, so it closes even when no update is made.
    menuOpen.value = false
    val keys = items.mapNotNull { collectionKey(isFavorites, selectedKey, it) }.toSet()
    // In the favorites section the second tab always targets the "favorites" collection
    val visibleQuery = if (isFavorites && tab.intValue == 1) "favorites" else libraryQuery.value
    visibleQuery?.let {
        updateCollection(
            scope = scope,
            working = refreshing,
            repository = libraryCollectionsRepository,
            token = selectedKey,
            epoch = epoch,
            collectionError = collectionError,
            prn = isFavorites,
            validation = validation,
            entryKey = it,
            addKeys = keys
        ) {
            // This lambda is passed as the final callback to updateCollection and clears entries.
            entries.value = emptyList()
        }
    }
}

fun showCommentExports(haptics: UiHaptics, menuOpen: MutableState<Boolean>) {
    haptics.selection()
    menuOpen.value = false
    CommentVideoExports.show()
}

/**
 * Renames arguments onto refreshLibrary's parameters: isFavorites becomes gated, refreshing
 * becomes busy, refreshingLibrary becomes refreshing, rateLimited becomes refreshError,
 * scrollThumbVisible becomes prnMode and syncWaveAnimating becomes collectionsEnabled.
 */
fun onRefreshLibrary(
    menuOpen: MutableState<Boolean>,
    isFavorites: Boolean,
    haptics: UiHaptics,
    scope: CoroutineScope,
    refreshing: MutableState<Boolean>,
    refreshingLibrary: MutableState<Boolean>,
    rateLimited: MutableState<String>,
    selectedKey: String?,
    scrollThumbVisible: Boolean,
    syncWaveAnimating: Boolean,
    libraryCollectionsRepository: LibraryCollectionsRepository
) {
    menuOpen.value = false
    refreshLibrary(
        gated = isFavorites,
        haptics = haptics,
        scope = scope,
        busy = refreshing,
        refreshing = refreshingLibrary,
        refreshError = rateLimited,
        owner = selectedKey,
        prnMode = scrollThumbVisible,
        collectionsEnabled = syncWaveAnimating,
        repository = libraryCollectionsRepository
    )
}

@androidx.compose.runtime.Composable
internal fun CheckIconWhenIdle(value: MutableState<Boolean>) {
    // Draws the check only while value is false; CheckIconWhenPending is the complement, so for
    // one state exactly one of the two shows it.
    if (value.value) return
    Symbol(Glyph.Check)
}

fun selectPublic(
    haptics: UiHaptics,
    collectionPrivate: MutableState<Boolean>,
    menuOpen: MutableState<Boolean>
) {
    haptics.selection()
    // Public and private share one boolean, so selectPrivate sets true and this sets false.
    collectionPrivate.value = false
    menuOpen.value = false
}

@androidx.compose.runtime.Composable
internal fun CheckIconWhenPending(value: MutableState<Boolean>) {
    if (!value.value) return
    Symbol(Glyph.Check)
}

fun selectPrivate(
    haptics: UiHaptics,
    collectionPrivate: MutableState<Boolean>,
    menuOpen: MutableState<Boolean>
) {
    haptics.selection()
    collectionPrivate.value = true
    menuOpen.value = false
}

fun pauseAllDownloads(
    haptics: UiHaptics,
    context: Context,
    isFavorites: Boolean,
    menuOpen: MutableState<Boolean>
) {
    haptics.selection()
    menuOpen.value = false
    context.startService(
        Intent(context, DownloadService::class.java)
            .setAction("pause_all")
            .putExtra("section", if (isFavorites) "prn" else "public")
    )
}

fun resumeAllDownloads(
    haptics: UiHaptics,
    context: Context,
    isFavorites: Boolean,
    menuOpen: MutableState<Boolean>
) {
    haptics.selection()
    menuOpen.value = false
    context.startService(
        Intent(context, DownloadService::class.java)
            .setAction("resume_all")
            .putExtra("section", if (isFavorites) "prn" else "public")
    )
}

fun onTabSelected(
    tab: MutableIntState,
    libraryQuery: MutableState<String?>,
    entries: MutableState<List<String>>,
    index: Int
) {
    // The new tab starts with no query and an empty entries list.
    tab.intValue = index
    libraryQuery.value = null
    entries.value = emptyList()
}

fun resetSearch(libraryQuery: MutableState<String?>, entries: MutableState<List<String>>) {
    libraryQuery.value = null
    entries.value = emptyList()
}

fun clearSelection(
    selectedKeys: MutableState<Set<String>>,
    pending: MutableState<Pair<String?, String>?>,
    pendingName: MutableState<String>
) {
    selectedKeys.value = emptySet()
    // pending is reset to the pair (null, "") rather than to null.
    pending.value = null to ""
    pendingName.value = ""
}

fun refreshCollections(scope: CoroutineScope, libraryCollectionsRepository: LibraryCollectionsRepository) {
    // The refresh is launched and not awaited, so this returns before the repository finishes.
    scope.launch {
        libraryCollectionsRepository.refresh()
    }
}

@Composable
fun AnimatedVisibilityScope.YoutubeLoginPromptSection(
    hasDownloadsInfo: Boolean,
    haptics: UiHaptics,
    keyboard: SoftwareKeyboardController?,
    downloads: List<DownloadState>,
    context: Context,
    youtubeLoginTarget: MutableState<YoutubeLoginTarget?>,
    youtubeLoginRequested: MutableState<Boolean>
) {
    // The two MutableState arguments are not remember keys; the lambda keeps the instances
    // captured when the keys last changed.
    val onConfirm = remember(haptics, keyboard, downloads, context) {
        {
            onLoginPromptConfirmed(
                haptics = haptics,
                keyboard = keyboard,
                downloads = downloads,
                context = context,
                youtubeLoginTarget = youtubeLoginTarget,
                youtubeLoginRequested = youtubeLoginRequested
            )
        }
    }
    // The prompt's expired flag is driven by hasDownloadsInfo.
    YoutubeLoginPrompt(
        expired = hasDownloadsInfo,
        onSignIn = onConfirm,
        modifier = Modifier.padding(top = 8.dp, bottom = 6.dp)
    )
}

fun onLoginPromptConfirmed(
    haptics: UiHaptics,
    keyboard: SoftwareKeyboardController?,
    downloads: List<DownloadState>,
    context: Context,
    youtubeLoginTarget: MutableState<YoutubeLoginTarget?>,
    youtubeLoginRequested: MutableState<Boolean>
) {
    haptics.selection()
    keyboard?.hide()
    // Retry the login with the most recent download that required it
    downloads.lastOrNull { it.youtubeLoginRequired }?.let { failed ->
        retryYoutubeLogin(
            context = context,
            loginTarget = youtubeLoginTarget,
            loginDialogVisible = youtubeLoginRequested,
            target = YoutubeLoginTarget(
                url = "https://www.youtube.com/watch?v=${failed.videoId}",
                options = DownloadOptions.parse(failed.formatChoice),
                fromQueue = true
            )
        )
    }
}

@androidx.compose.runtime.Composable
fun FlowRowScope.FilterChipsRow(
    tab: MutableState<Int>,
    haptics: UiHaptics
) {
    // The label's position, 0 to 2, is the value stored in tab.
    listOf("Все", "Видео", "Музыка").forEachIndexed { index, label ->
        val selected = index == tab.value
        val onClick = remember(tab, index, haptics) {
            { onFilterSelected(tab, index, haptics) }
        }
        FilterChip(
            selected = selected,
            onClick = onClick,
            label = { Text(label) },
            leadingIcon = if (index == tab.value) {
                { Symbol(Glyph.Check) }
            } else null
        )
    }
}

fun onFilterSelected(tab: MutableState<Int>, index: Int, haptics: UiHaptics) {
    // Haptics play only on a real change: with tab at 1, tapping chip 1 again is silent, though
    // the value is still written.
    if (tab.value != index) haptics.selection()
    tab.value = index
}

fun onSectionIndexChanged(sectionIndex: MutableState<Int>, index: Int) {
    sectionIndex.value = index
}
