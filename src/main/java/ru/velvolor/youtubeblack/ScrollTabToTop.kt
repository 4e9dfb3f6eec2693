/*
 * Scrolls the given tab's container back to its start with animation, suspending until the scroll
 * finishes or is interrupted.
 */
package ru.velvolor.youtubeblack

internal suspend fun scrollTabToTop(
    tab: AppTab,
    libraryGrid: androidx.compose.foundation.lazy.grid.LazyGridState,
    musicGrid: androidx.compose.foundation.lazy.grid.LazyGridState,
    favoritesGrid: androidx.compose.foundation.lazy.grid.LazyGridState,
    prnGrid: androidx.compose.foundation.lazy.grid.LazyGridState,
    settingsScroll: androidx.compose.foundation.ScrollState,
) {
    // Each tab keeps its own scroll state, so only the selected tab's position resets while the
    // others keep theirs.
    when (tab) {
        AppTab.Library -> libraryGrid.animateScrollToItem(0)

        AppTab.Music -> musicGrid.animateScrollToItem(0)

        AppTab.Favorites -> favoritesGrid.animateScrollToItem(0)

        AppTab.Prn -> prnGrid.animateScrollToItem(0)

        // Settings uses a plain ScrollState, so it takes a pixel offset rather than an item index.
        AppTab.Settings -> settingsScroll.animateScrollTo(0)
    }
}
