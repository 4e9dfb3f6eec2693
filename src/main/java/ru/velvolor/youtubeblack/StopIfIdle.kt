/*
 * Shuts the torrent stack down, saving DHT state unless a test_bootstrap preference is set, then
 * stops the peer network before the session manager.
 */
package ru.velvolor.youtubeblack

import android.content.Context

import com.frostwire.jlibtorrent.SessionManager

import java.io.File

internal suspend fun stopIfIdleWork(manager: SessionManager) {
    if (TorrentEngine.app!!.getSharedPreferences("torrent", Context.MODE_PRIVATE).getString(
            "test_bootstrap",
            "",
        ).isNullOrEmpty()
    ) {
        // Save failures are ignored so that shutdown continues.
        runCatching {
            manager.saveState()?.let { state ->
                File(TorrentEngine.app!!.filesDir, "dht.state").writeBytes(state)
            }
        }
    }
    PeerNetwork.stop()
    manager.stop()
}
