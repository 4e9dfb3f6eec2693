// Part of the jlibtorrent 2.x stand-in (com.frostwire.jlibtorrent, not served by Maven Central in
// 2.x), written from the app's callers. The session is a plain stand-in with no network: no DHT,
// no peers, no alerts, nothing uploaded. Torrents added to it check the data already on disk
// against their piece hashes, so complete data is seeding and anything else stays incomplete.
package com.frostwire.jlibtorrent

import com.frostwire.jlibtorrent.swig.session
import com.frostwire.jlibtorrent.swig.settings_pack
import com.frostwire.jlibtorrent.swig.torrent_flags_t
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

class SettingsPack {
    internal val values = LinkedHashMap<Int, Any>()

    fun setString(name: Int, value: String) = apply { values[name] = value }
    fun setBoolean(name: Int, value: Boolean) = apply { values[name] = value }
    fun setInteger(name: Int, value: Int) = apply { values[name] = value }

    fun setEnableDht(value: Boolean) = setBoolean(settings_pack.bool_types.enable_dht.swigValue(), value)
    fun setEnableLsd(value: Boolean) = setBoolean(settings_pack.bool_types.enable_lsd.swigValue(), value)
    fun setDhtBootstrapNodes(value: String) = setString(DHT_BOOTSTRAP_NODES, value)
    fun connectionsLimit(value: Int) = setInteger(CONNECTIONS_LIMIT, value)
    fun activeSeeds(value: Int) = setInteger(ACTIVE_SEEDS, value)
    fun activeDhtLimit(value: Int) = setInteger(ACTIVE_DHT_LIMIT, value)
    fun activeLimit(value: Int) = setInteger(ACTIVE_LIMIT, value)
    fun uploadRateLimit(value: Int) = setInteger(UPLOAD_RATE_LIMIT, value)

    internal fun string(name: Int) = values[name] as? String

    private companion object {
        const val DHT_BOOTSTRAP_NODES = 0x0010
        const val CONNECTIONS_LIMIT = 0x4000 + 80
        const val ACTIVE_SEEDS = 0x4000 + 81
        const val ACTIVE_DHT_LIMIT = 0x4000 + 82
        const val ACTIVE_LIMIT = 0x4000 + 83
        const val UPLOAD_RATE_LIMIT = 0x4000 + 84
    }
}

class SessionParams() {
    internal var settings = SettingsPack()

    /** Reads a state saved by [SessionManager.saveState]; throws when the file is not one. */
    constructor(state: File) : this() {
        // The state is only checked to be a dict and then dropped, so the settings stay at their
        // defaults; jlibtorrent's SessionParams(File) reads the saved session params.
        val decoded = Bencode.decode(state.readBytes()).value
        require(decoded is Map<*, *>) { "session state is not a dict" }
    }

    fun setSettings(value: SettingsPack) { settings = value }
}

class TcpEndpoint(private val address: String, private val port: Int) {
    fun address() = address
    fun port() = port
    override fun toString() = "$address:$port"
}

enum class Priority { IGNORE, LOW, TWO, THREE, FOUR, FIVE, SIX, TOP_PRIORITY }

class ErrorCode internal constructor(private val value: Int, private val message: String) {
    fun value() = value
    fun message() = message
}

class TorrentStatus internal constructor(
    private val done: Long,
    private val total: Long,
    private val error: ErrorCode,
) {
    val isSeeding: Boolean get() = total > 0 && done == total

    fun progress(): Float = if (total <= 0) 0f else done.toFloat() / total

    fun totalWantedDone(): Long = done

    fun totalWanted(): Long = total

    /** Connected peers: none without network. */
    fun numPeers(): Int = 0

    /** Bytes uploaded for this torrent: nothing without peers. */
    fun allTimeUpload(): Long = 0L

    fun errorCode(): ErrorCode = error
}

class TorrentHandle internal constructor(
    internal val info: TorrentInfo,
    private val saveDir: File,
    internal val peers: List<TcpEndpoint>,
) {
    @Volatile internal var removed = false
    @Volatile private var paused = false
    private var checked: Long? = null
    private var error = ErrorCode(0, "")

    val isValid: Boolean get() = !removed

    /**
     * This only sets a flag that status never reads, so a paused torrent still reports as seeding;
     * in jlibtorrent, pause stops the torrent.
     */
    fun pause() { paused = true }

    fun resume() { paused = false }

    /**
     * force is ignored. The hash check runs once, on the first call, and stays cached, so later
     * changes on disk are not seen; jlibtorrent's status tracks current progress.
     */
    fun status(force: Boolean): TorrentStatus {
        check(!removed) { "invalid torrent handle" }
        return TorrentStatus(synchronized(this) { checked ?: verify().also { checked = it } }, info.totalSize(), error)
    }

    /** Bytes of the pieces on disk whose SHA-1 matches the torrent. */
    private fun verify(): Long {
        val files = info.files()
        val piece = info.pieceLength()
        val buffer = ByteArray(piece)
        val sha1 = MessageDigest.getInstance("SHA-1")
        var done = 0L
        try {
            for (index in 0 until info.numPieces()) {
                val start = index.toLong() * piece
                val length = minOf(piece.toLong(), info.totalSize() - start).toInt()
                if (read(files, start, buffer, length) && sha1.run { update(buffer, 0, length); digest() }
                        .contentEquals(info.pieceHash(index))) {
                    done += length
                }
            }
        } catch (failure: java.io.IOException) {
            error = ErrorCode(5, failure.message ?: "I/O error")
        }
        return done
    }

    /** Reads [length] bytes at torrent offset [start] across the files; false when data is missing. */
    private fun read(files: FileStorage, start: Long, buffer: ByteArray, length: Int): Boolean {
        var offset = 0L
        var filled = 0
        for (index in 0 until files.numFiles()) {
            val size = files.fileSize(index)
            val from = start + filled
            if (from < offset + size && filled < length) {
                val file = File(saveDir, files.filePath(index))
                if (!file.isFile || file.length() != size) return false
                RandomAccessFile(file, "r").use { raf ->
                    raf.seek(from - offset)
                    val count = minOf((offset + size - from), (length - filled).toLong()).toInt()
                    raf.readFully(buffer, filled, count)
                    filled += count
                }
            }
            offset += size
        }
        return filled == length
    }
}

class SessionManager {
    private val torrents = ConcurrentHashMap<Sha1Hash, TorrentHandle>()
    private var native: session? = null
    private var uploadLimit = 0

    fun start(params: SessionParams) {
        native = session(0).apply { listenOn(params.settings.string(settings_pack.string_types.listen_interfaces.swigValue())) }
        applySettings(params.settings)
    }

    fun stop() {
        torrents.values.forEach { it.removed = true }
        torrents.clear()
        native = null
    }

    val isRunning: Boolean get() = native != null

    fun swig(): session = checkNotNull(native) { "session not started" }

    /**
     * Only listen_interfaces and the upload rate limit take effect and every other value is
     * ignored, whereas jlibtorrent applies the whole pack.
     */
    fun applySettings(pack: SettingsPack) {
        pack.values.forEach { (name, value) ->
            if (name == settings_pack.string_types.listen_interfaces.swigValue()) native?.listenOn(value as String)
        }
        pack.values[0x4000 + 84]?.let { uploadLimit = it as Int }
    }

    fun uploadRateLimit(): Int = uploadLimit

    fun uploadRateLimit(limit: Int) { uploadLimit = limit }

    /** Nodes in the DHT routing table: none without network. */
    fun dhtNodes(): Long = 0L

    fun postSessionStats() {}

    /** Bytes uploaded in this session: nothing, there are no peers. */
    fun totalUpload(): Long = 0L

    fun saveState(): ByteArray? = native?.let { Bencode.encode(mapOf("dht state" to emptyMap<String, Any>())) }

    fun download(info: TorrentInfo, saveDir: File) = download(info, saveDir, null, null, null, torrent_flags_t())

    fun download(
        info: TorrentInfo,
        saveDir: File,
        resumeFile: File?,
        priorities: Array<Priority>?,
        peers: List<TcpEndpoint>?,
        flags: torrent_flags_t,
    ) {
        // resumeFile, priorities and flags are ignored, and peers are kept without ever being
        // contacted; jlibtorrent uses all of them when adding a torrent.
        checkNotNull(native) { "session not started" }
        torrents.computeIfAbsent(info.infoHashV1()) { TorrentHandle(info, saveDir, peers.orEmpty()) }
    }

    fun find(info: TorrentInfo): TorrentHandle? = torrents[info.infoHashV1()]

    fun remove(handle: TorrentHandle) {
        torrents.remove(handle.info.infoHashV1(), handle)
        handle.removed = true
    }
}
