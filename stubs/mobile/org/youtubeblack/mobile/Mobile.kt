// Stand-in for org.youtubeblack.mobile (the maker's peer-to-peer library, not in this repo),
// written from the app's callers (PeerNetwork). A node started here has no peers and opens no
// sockets: it keeps what it is given (hints, publications, relay and upload settings) and reports
// it, finds no offers, and its proxy pool has no peer to reach.
package org.youtubeblack.mobile

import java.io.File

object Mobile {
    fun start(stateDirectory: String, bitTorrentPort: Int, config: String): Node {
        require(bitTorrentPort in 0..65535) { "bad BitTorrent port $bitTorrentPort" }
        File(stateDirectory).mkdirs()
        return Node(config)
    }

    fun newProxyPool(): ProxyPool = ProxyPool()
}

class Node internal constructor(config: String) {
    private val lock = Any()
    private var closed = false
    private var hints = "[]"
    private var relay = config.replace(" ", "").contains("\"relay\":true")
    private var uploadRate = 0L
    private var remaining = -1L
    private var quotaKey = ""
    private val publications = LinkedHashMap<String, Pair<String, String>>()

    fun restorePeerHints(value: String) = synchronized(lock) { hints = value }

    fun peerHints(): String = synchronized(lock) { hints }

    fun setUploadPolicy(bytesPerSecond: Long, remainingBytes: Long, key: String) = synchronized(lock) {
        uploadRate = bytesPerSecond
        remaining = remainingBytes
        quotaKey = key
    }

    fun setRelay(enabled: Boolean) = synchronized(lock) { relay = enabled }

    fun publish(id: String, body: String, hash: String) = synchronized(lock) {
        check(!closed) { "node closed" }
        publications[id] = body to hash
    }

    fun unpublish(id: String) = synchronized(lock) { publications.remove(id); Unit }

    /** Offers found for [id] within [seconds], as a JSON array of {peer, body}: none without peers. */
    fun discover(id: String, seconds: Int): String {
        check(!closed) { "node closed" }
        return "[]"
    }

    fun cancelDiscovery() {}

    fun releaseProxy(hash: String) {}

    fun info(): String = synchronized(lock) {
        "{\"peers\":0,\"reservations\":0,\"forwarded\":0,\"lastRoute\":\"\",\"relay\":$relay," +
            "\"published\":${publications.size},\"uploadRate\":$uploadRate,\"remaining\":$remaining}"
    }

    fun close() = synchronized(lock) {
        closed = true
        publications.clear()
    }
}

class ProxyPool internal constructor() {
    @Volatile private var node: Node? = null
    @Volatile private var closed = false

    fun setNode(value: Node?) { node = value }

    /** The local port that leads to [peer] for the torrent [hash]; no peer is reachable here. */
    fun port(peer: String, hash: String): Long {
        check(!closed) { "proxy pool closed" }
        checkNotNull(node) { "no peer-to-peer node" }
        throw IllegalStateException("peer $peer is not reachable")
    }

    fun release(hash: String) {}

    fun close() {
        closed = true
        node = null
    }
}
