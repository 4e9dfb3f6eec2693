/*
 * Polls every 100 ms until the session holds no valid handle for the offer's torrent, and returns
 * at once if none exists.
 */
package ru.velvolor.youtubeblack

import com.frostwire.jlibtorrent.SessionManager

import kotlinx.coroutines.delay

internal suspend fun waitForHandle(
    manager: SessionManager,
    offer: TorrentEngine.Offer,
) {
    while (true) {
        val current = manager.find(offer.info)
        if (current != null &&
            current.isValid
        ) {
            delay(100L)
            continue
        }
        break
    }
}
