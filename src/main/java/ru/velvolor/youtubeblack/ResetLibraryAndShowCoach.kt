/*
 * Jumps the library grid to its first item without animation, then clears menuCoachOnly and sets
 * coachOpen.
 */
package ru.velvolor.youtubeblack

import androidx.compose.runtime.MutableState

internal suspend fun resetLibraryAndShowCoach(
    libraryGrid: androidx.compose.foundation.lazy.grid.LazyGridState,
    menuCoachOnly: MutableState<Boolean>,
    coachOpen: MutableState<Boolean>,
) {
    libraryGrid.scrollToItem(0)
    menuCoachOnly.value = false
    coachOpen.value = true
}
