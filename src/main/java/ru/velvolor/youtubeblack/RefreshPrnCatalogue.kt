/*
 * Runs an immediate refresh of the prn catalogue through CloudLibrary.
 */
package ru.velvolor.youtubeblack

internal suspend fun refreshPrnCatalogue() = CloudLibrary.refreshPrnNow()
