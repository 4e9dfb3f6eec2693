/*
 * Pairs a favorite toggle's selected and enabled flags with its callback.
 */
package ru.velvolor.youtubeblack

data class PrnFavoriteAction(
    val selected: Boolean,
    val enabled: Boolean,
    val toggle: () -> Unit,
)
