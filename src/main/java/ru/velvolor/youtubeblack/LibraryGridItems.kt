/*
 * Supplies the pieces for a library screen's lazy grid: item keys, span rules, a retry row for
 * failed refreshes, a search field and empty-state blocks. Keys put "collection_" or "pending_" in
 * front of ids, so items of the two kinds cannot share a key in one grid. Most span helpers return
 * maxLineSpan, so those items fill a whole row. The empty-state callbacks reset three shared
 * states (a selection set, a pair and a text) to their empty values.
 */
package ru.velvolor.youtubeblack

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Error row with a retry button; the button is disabled while a refresh or retry is running.
@Composable
internal fun retryRow(
    isRefreshing: Boolean,
    isRetrying: MutableState<Boolean>,
    onRetry: () -> Unit,
) {
    Row(
        modifier = Modifier.padding(start = 12.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Symbol(
            glyph = Glyph.Error,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(8.dp))
        // Weight 1f gives the message all leftover width, which pushes the button to the row's
        // end.
        Text(
            "Не удалось обновить",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodySmall,
        )
        // This row only reads isRetrying and never sets it. For example, isRefreshing false with
        // isRetrying true still disables the button.
        TextButton(
            onClick = onRetry,
            enabled = !(isRefreshing || isRetrying.value),
        ) { Text("Повторить") }
    }
}

@Composable
internal fun AnimatedVisibilityScope.searchField(searchQuery: MutableState<String>) {
    // Each keystroke goes through onSearchChange into searchQuery, and the new value comes back
    // here on the next recomposition.
    OutlinedTextField(
        value = searchQuery.value,
        onValueChange = { onSearchChange(searchQuery, it) },
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp),
        placeholder = { Text("Поиск по видео") },
        leadingIcon = { Symbol(Glyph.Search, description = null) },
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
    )
}

private fun onSearchChange(state: MutableState<String>, it: String) {
    state.value = it
}

internal fun collectionKey(it: PrnCollection): Any = "collection_${it.id}"

/**
 * Every collection spans the full row, whatever the item holds.
 */
internal fun LazyGridItemSpanScope.collectionSpan(
    it: PrnCollection,
) = GridItemSpan(maxLineSpan)

/**
 * Full-row span for items that must stand alone, such as headers or empty states.
 */
private fun LazyGridItemSpanScope.fullLineSpan() = GridItemSpan(maxLineSpan)

@Composable
private fun LazyGridItemScope.emptyCollection(
    state: MutableState<Set<String>>,
    state1: MutableState<Pair<String?, String>>,
    state2: MutableState<String>,
    isSearchError: Boolean,
) {
    // The fourth argument clears selection, pair and text through clearEmptyCollection, and the
    // fifth is true only when there is no search error.
    PrnCollectionEmpty(
        2,
        0,
        true,
        { clearEmptyCollection(state, state1, state2) },
        !isSearchError,
    )
}

// Resets the selection, the pair state and the text state to their empty values.
private fun clearEmptyCollection(
    state: MutableState<Set<String>>,
    state1: MutableState<Pair<String?, String>>,
    state2: MutableState<String>,
) {
    state.value = emptySet()
    state1.value = null to ""
    state2.value = ""
}

/**
 * Keeps pending downloads apart from collections, so a collection and a download with the same id
 * get different keys.
 */
internal fun pendingKey(it: DownloadState): Any = "pending_${it.downloadId}"

// Audio-only downloads take the whole row, video downloads a single cell.
internal fun LazyGridItemSpanScope.pendingSpan(
    it: DownloadState,
) = GridItemSpan(if (it.audioOnly) maxLineSpan else 1)

private fun LazyGridItemSpanScope.fullLineSpanItem() = GridItemSpan(maxLineSpan)

@Composable
private fun LazyGridItemScope.emptyCollectionWithLoader(
    catalogSize: Int,
    item: PrnCollectionsState,
    state: MutableState<Set<String>>,
    state1: MutableState<Pair<String?, String>>,
    state2: MutableState<String>,
    isSearchError: Boolean,
    secondsUntilRetry: MutableIntState,
    retryError: MutableState<String?>,
) {
    // Reading intValue during composition makes this item recompose whenever the countdown
    // changes.
    val seconds = secondsUntilRetry.intValue
    // The third argument is true only if the item has loaded and no retry error is stored; loaded
    // with an error message gives false.
    PrnCollectionEmpty(
        seconds,
        catalogSize,
        item.loaded && retryError.value == null,
        { clearCollectionState(state, state1, state2) },
        !isSearchError,
    )
}

private fun clearCollectionState(
    state: MutableState<Set<String>>,
    state1: MutableState<Pair<String?, String>>,
    state2: MutableState<String>,
) {
    state.value = emptySet()
    state1.value = null to ""
    state2.value = ""
}

private fun LazyGridItemSpanScope.fullLineSpanEmpty() = GridItemSpan(maxLineSpan)

@Composable
private fun LazyGridItemScope.emptyCollectionBlock(isSearchError: Boolean) {
    // Chooses neither span nor key itself; the calling grid supplies both.
    EmptyCollection(isSearchError)
}

private fun LazyGridItemSpanScope.fullLineSpanLast() = GridItemSpan(maxLineSpan)
