/*
 * Runs an immediate refresh of the main catalogue through CloudLibrary.
 */
package ru.velvolor.youtubeblack

internal suspend fun refreshCatalogue() = CloudLibrary.refreshNow()
