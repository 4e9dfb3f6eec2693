/*
 * Hashes a downloaded file by delegating to TorrentProtocol.digest.
 */
package ru.velvolor.youtubeblack

import java.io.File

internal suspend fun digestDownload(file: File): String = TorrentProtocol.digest(file)
