/*
 * Builds the library grid's header: a title row, optional collection navigation, the search field,
 * a YouTube sign-in prompt, filter chips and a refresh error row. Apart from the menu's open flag,
 * the state it reads and writes is passed in by the caller, so the header changes selection,
 * search, sort, filters and login targets by writing those holders. A non-empty selectedKeys
 * switches the title row into selection mode, with collect and delete actions in place of the
 * title, search and menu. Menu actions go through helper functions that also close the menu.
 * LibraryLocationFilters stores a chip's list index as the location value.
 */
package ru.velvolor.youtubeblack

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Header item of the library grid: title row with search, selection and menu actions, collection
// navigation, the YouTube sign-in prompt, filters and the refresh status.
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun LibraryHeader(
    music: Boolean,
    favoritesOnly: Boolean,
    prn: Boolean,
    owner: String?,
    selectedEntries: List<LibraryEntry>,
    selectedKeys: MutableState<List<String>>,
    collectionsEnabled: Boolean,
    collectionState: PrnCollectionsState,
    collectionTab: MutableIntState,
    collectionId: MutableState<String?>,
    selectedCollection: PrnCollection?,
    collections: LibraryCollectionsRepository,
    collectionPickKeys: MutableState<Set<String>>,
    collectionPickerOpen: MutableState<Boolean>,
    collectionError: MutableState<String>,
    collectionBusy: Boolean,
    collectionNaming: MutableState<Pair<String?, String>?>,
    deleteRequest: MutableState<List<LibraryEntry>>,
    deleteError: MutableState<String>,
    deleting: Boolean,
    searchOpen: MutableState<Boolean>,
    query: MutableState<String>,
    sortByTitle: MutableState<Boolean>,
    location: MutableState<Int>,
    favoriteFilter: MutableState<Int>,
    staged: List<DownloadState>,
    expired: Boolean,
    loginTarget: MutableState<YoutubeLoginTarget?>,
    cookieSettingsOpen: MutableState<Boolean>,
    refreshing: Boolean,
    manualRefreshing: MutableState<Boolean>,
    refreshError: MutableState<String>,
    onRefresh: () -> Unit,
) {
    val haptics = rememberUiHaptics()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val keyboard = LocalSoftwareKeyboardController.current
    // Only this remembered flag drives the overflow menu, so it resets to closed whenever the
    // header leaves composition.
    val menuOpen = remember { mutableStateOf(false) }
    val selecting = selectedKeys.value.isNotEmpty()
    Column {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            if (selecting) {
                // Clearing the keys is enough to leave selection mode, because selecting is
                // derived from them on the next recomposition.
                IconButton(onClick = { haptics.selection(); selectedKeys.value = emptyList() }) {
                    Symbol(Glyph.Close, "Снять выделение")
                }
                Text(
                    "Выбрано: ${selectedEntries.size}",
                    Modifier.weight(1f),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleLarge,
                )
                if (collectionsEnabled) {
                    // Keys of the selected entries only; an entry without a key cannot be collected.
                    val keys = selectedEntries.mapNotNull { collectionKey(prn, owner, it) }.toSet()
                    // Stays disabled until collections have loaded, while a collection operation
                    // is busy, and when none of the selected entries yields a key.
                    IconButton(
                        onClick = { chooseCollection(collectionState, collectionPickKeys, collectionPickerOpen, collectionError, keys) },
                        enabled = collectionState.loaded && !collectionBusy && keys.isNotEmpty(),
                    ) { Symbol(Glyph.Collection, "В коллекцию") }
                }
                // Nothing is deleted here: the button clears the previous delete error and stores
                // the selected entries as the delete request for the caller to act on.
                IconButton(
                    onClick = { haptics.confirm(); deleteError.value = ""; deleteRequest.value = selectedEntries },
                    enabled = !deleting,
                ) { Symbol(Glyph.Delete, "Удалить выбранное", tint = MaterialTheme.colorScheme.error) }
            } else {
                // The checks run in order, so prn wins over favoritesOnly, and favoritesOnly wins
                // over music; with prn and music both true the title is "porn".
                PencilPageTitle(
                    if (prn) "porn" else if (favoritesOnly) "Избранное" else if (music) "Музыка" else "Видео",
                    Modifier.weight(1f),
                )
                // Closing search also clears the query, so a hidden search field never keeps
                // filtering the grid.
                IconButton(onClick = {
                    haptics.selection()
                    searchOpen.value = !searchOpen.value
                    if (!searchOpen.value) query.value = ""
                }) {
                    Symbol(if (searchOpen.value) Glyph.Close else Glyph.Search, if (searchOpen.value) "Закрыть поиск" else "Поиск")
                }
                Box {
                    IconButton(onClick = { haptics.selection(); menuOpen.value = true }) { Symbol(Glyph.More, "Меню") }
                    ExpressiveMenu(menuOpen.value, { menuOpen.value = false }) {
                        // selectPublic sets sortByTitle to false, and CheckIconWhenIdle shows its
                        // check only while it is false; the next item is the inverse, so exactly
                        // one sort item is checked.
                        DropdownMenuItem(
                            { Text("Сначала новые") },
                            { selectPublic(haptics, sortByTitle, menuOpen) },
                            trailingIcon = { CheckIconWhenIdle(sortByTitle) },
                        )
                        DropdownMenuItem(
                            { Text("По названию") },
                            { selectPrivate(haptics, sortByTitle, menuOpen) },
                            trailingIcon = { CheckIconWhenPending(sortByTitle) },
                        )
                        DropdownMenuItem(
                            { Text("Обновить") },
                            {
                                // Arguments are positional: refreshing becomes refreshLibrary's
                                // gated, manualRefreshing fills both busy and refreshing, prn
                                // becomes prnMode, and collectionsEnabled is forwarded, after the
                                // menu closes.
                                onRefreshLibrary(
                                    menuOpen, refreshing, haptics, scope, manualRefreshing, manualRefreshing, refreshError,
                                    owner, prn, collectionsEnabled, collections,
                                )
                            },
                            leadingIcon = { Symbol(Glyph.Refresh) },
                        )
                        DropdownMenuItem(
                            { Text("Видео с комментариями") },
                            { showCommentExports(haptics, menuOpen) },
                            leadingIcon = { Symbol(Glyph.Comment) },
                        )
                        // The pause and resume items appear only outside favorites and only when
                        // staged downloads exist.
                        if (!favoritesOnly && staged.isNotEmpty()) {
                            PencilDivider()
                            // Pause and resume send the service a section of "prn" when prn is
                            // true and "public" otherwise.
                            DropdownMenuItem(
                                { Text("Приостановить загрузки") },
                                { pauseAllDownloads(haptics, context, prn, menuOpen) },
                                leadingIcon = { Symbol(Glyph.Pause) },
                                enabled = staged.any { it.busy || it.queued },
                            )
                            // The two enabled checks are independent, so with one busy download
                            // and one idle one, both items are enabled.
                            DropdownMenuItem(
                                { Text("Возобновить загрузки") },
                                { resumeAllDownloads(haptics, context, prn, menuOpen) },
                                leadingIcon = { Symbol(Glyph.Play) },
                                enabled = staged.any { !it.busy && !it.queued },
                            )
                        }
                    }
                }
            }
        }
        PencilDivider(Modifier.padding(bottom = 4.dp))
        if (collectionsEnabled) {
            // Changing tab or leaving a collection clears collectionId and the selection, so
            // selected keys never carry across collections. Naming starts from a null id and an
            // empty name, and the refresh callback launches the repository refresh in this
            // header's scope.
            PrnCollectionsHeader(
                collectionTab.intValue,
                selectedCollection,
                collectionState,
                { collectionTab.intValue = it; collectionId.value = null; selectedKeys.value = emptyList() },
                { collectionId.value = null; selectedKeys.value = emptyList() },
                { collectionNaming.value = null to "" },
                { refreshCollections(scope, collections) },
                prn,
                owner != null,
            )
        }
        AnimatedVisibility(searchOpen.value) { searchField(query) }
        // One download that needs a YouTube sign-in is enough to show the prompt.
        AnimatedVisibility(!favoritesOnly && !selecting && staged.any { it.youtubeLoginRequired }) {
            // cookieSettingsOpen is passed as the login-requested flag, so confirming the prompt
            // without an enabled YouTube session sets it to true instead of storing a retry
            // target.
            YoutubeLoginPromptSection(expired, haptics, keyboard, staged, context, loginTarget, cookieSettingsOpen)
        }
        // Favorites always show the type chips, whose index 0, 1 or 2 is written to
        // favoriteFilter. Other sections show the location chips only while search is closed.
        if (favoritesOnly) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { FilterChipsRow(favoriteFilter, haptics) }
        } else if (!searchOpen.value) {
            LibraryLocationFilters(location, owner != null, music)
        }
        // The row appears only for a non-blank error, and its retry button stays disabled while
        // either refresh flag is set.
        if (refreshError.value.isNotBlank()) retryRow(refreshing, manualRefreshing, onRefresh)
    }
}

// Location chips: everything, the phone copies, the server copies (signed in) and comment videos.
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun LibraryLocationFilters(location: MutableState<Int>, signedIn: Boolean, music: Boolean) {
    val haptics = rememberUiHaptics()
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf("Все", "На телефоне", "На сервере", "С комментариями").forEachIndexed { index, label ->
            if ((index != 2 || signedIn) && (index != 3 || !music)) {
                // onFilterSelected writes the index and gives haptic feedback only when the value
                // actually changes.
                FilterChip(
                    selected = location.value == index,
                    onClick = { onFilterSelected(location, index, haptics) },
                    label = { Text(label) },
                )
            }
        }
    }
}
