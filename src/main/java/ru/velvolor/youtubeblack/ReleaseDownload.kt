/*
 * Tears down one download: it removes the handle, ignoring failures, and releases the proxy. It
 * then decrements the count under the lifecycle lock before the idle check.
 */
package ru.velvolor.youtubeblack

import com.frostwire.jlibtorrent.SessionManager
import com.frostwire.jlibtorrent.TorrentHandle

import kotlinx.coroutines.sync.withLock

internal suspend fun releaseDownload(
    handle: TorrentHandle?,
    transferHash: String?,
    manager: SessionManager,
) {
    handle?.let {
        runCatching { manager.remove(it) }
    }
    transferHash?.let { PeerNetwork.releaseProxy(it) }
    TorrentEngine.lifecycle.withLock {
        TorrentEngine.downloads -= 1
    }
    TorrentEngine.stopIfIdle()
}
