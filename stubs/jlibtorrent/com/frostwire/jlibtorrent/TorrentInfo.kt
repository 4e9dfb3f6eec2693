// Part of the jlibtorrent 2.x stand-in (com.frostwire.jlibtorrent, not served by Maven Central in
// 2.x), written from the app's callers: torrent metadata read for real from its bencoded form
// (files, sizes, trackers, web seeds), the v1 info hash (SHA-1 of the bencoded info dict) and the
// magnet URI.
package com.frostwire.jlibtorrent

import com.frostwire.jlibtorrent.swig.bdecode_node
import com.frostwire.jlibtorrent.swig.file_flags_t
import java.net.URLEncoder
import java.security.MessageDigest

/** A 20-byte SHA-1 hash. */
class Sha1Hash(private val bytes: ByteArray) {
    init { require(bytes.size == 20) }

    fun toHex(): String = bytes.joinToString("") { "%02x".format(it) }

    override fun equals(other: Any?) = other is Sha1Hash && other.bytes.contentEquals(bytes)
    override fun hashCode() = bytes.contentHashCode()
    override fun toString() = toHex()
}

/** The files of a torrent, with paths joined by '/' under the torrent name. */
class FileStorage internal constructor(private val files: List<Item>) {
    internal class Item(val path: String, val size: Long, val attr: String)

    fun numFiles(): Int = files.size

    fun filePath(index: Int): String = files[index].path

    fun fileSize(index: Int): Long = files[index].size

    fun fileAbsolutePath(index: Int): Boolean = files[index].path.startsWith("/")

    fun padFileAt(index: Int): Boolean = 'p' in files[index].attr

    fun fileFlags(index: Int): file_flags_t = files[index].attr.fold(file_flags_t()) { flags, c ->
        when (c) {
            'p' -> flags.or_(FLAG_PAD_FILE)
            'h' -> flags.or_(FLAG_HIDDEN)
            'x' -> flags.or_(FLAG_EXECUTABLE)
            'l' -> flags.or_(FLAG_SYMLINK)
            else -> flags
        }
    }

    companion object {
        val FLAG_PAD_FILE = file_flags_t(1)
        val FLAG_HIDDEN = file_flags_t(2)
        val FLAG_EXECUTABLE = file_flags_t(4)
        val FLAG_SYMLINK = file_flags_t(8)
    }
}

class TorrentInfo(data: ByteArray) {
    private val root: Map<*, *>
    private val infoDict: Map<*, *>
    private val hash: Sha1Hash
    private val storage: FileStorage
    private val pieceLength: Int

    init {
        val decoded = Bencode.decode(data)
        root = decoded.value as? Map<*, *> ?: throw IllegalArgumentException("torrent is not a dict")
        infoDict = root["info"] as? Map<*, *> ?: throw IllegalArgumentException("torrent has no info dict")
        val range = decoded.ranges.getValue(infoDict)
        hash = Sha1Hash(MessageDigest.getInstance("SHA-1").digest(data.copyOfRange(range.first, range.last + 1)))
        val name = (infoDict["name"] as? ByteArray)?.toString(Charsets.UTF_8)
        require(!name.isNullOrEmpty()) { "torrent has no name" }
        pieceLength = (infoDict["piece length"] as? Long)?.takeIf { it in 1..Int.MAX_VALUE }?.toInt()
            ?: throw IllegalArgumentException("bad piece length")
        // Only the v1 layout is read. A v2-only torrent, which has a file tree but neither "files"
        // nor "length", fails below with "bad length", while libtorrent 2.x accepts it.
        val files = infoDict["files"]
        storage = FileStorage(
            if (files is List<*>) {
                require(files.isNotEmpty()) { "torrent has no files" }
                files.map { entry ->
                    val file = entry as? Map<*, *> ?: throw IllegalArgumentException("bad file entry")
                    val parts = (file["path"] as? List<*>)?.map {
                        (it as? ByteArray)?.toString(Charsets.UTF_8) ?: throw IllegalArgumentException("bad path")
                    }
                    require(!parts.isNullOrEmpty()) { "file without a path" }
                    FileStorage.Item(
                        (listOf(name) + parts).joinToString("/"),
                        (file["length"] as? Long)?.takeIf { it >= 0 } ?: throw IllegalArgumentException("bad length"),
                        (file["attr"] as? ByteArray)?.toString(Charsets.UTF_8).orEmpty(),
                    )
                }
            } else {
                listOf(
                    FileStorage.Item(
                        name,
                        (infoDict["length"] as? Long)?.takeIf { it >= 0 } ?: throw IllegalArgumentException("bad length"),
                        (infoDict["attr"] as? ByteArray)?.toString(Charsets.UTF_8).orEmpty(),
                    )
                )
            }
        )
        val pieces = infoDict["pieces"] as? ByteArray ?: throw IllegalArgumentException("torrent has no pieces")
        require(pieces.size.toLong() == numPieces().toLong() * 20) { "piece hashes do not match the size" }
    }

    val isValid: Boolean get() = true

    val isPrivate: Boolean get() = infoDict["private"] == 1L

    fun name(): String = (infoDict["name"] as ByteArray).toString(Charsets.UTF_8)

    fun files(): FileStorage = storage

    fun numFiles(): Int = storage.numFiles()

    fun totalSize(): Long = (0 until storage.numFiles()).sumOf { storage.fileSize(it) }

    fun pieceLength(): Int = pieceLength

    fun numPieces(): Int = ((totalSize() + pieceLength - 1) / pieceLength).toInt()

    internal fun pieceHash(index: Int): ByteArray =
        (infoDict["pieces"] as ByteArray).copyOfRange(index * 20, index * 20 + 20)

    /** An entry of the info dict, or a none_t node when absent. */
    fun info(key: String): bdecode_node = bdecode_node(infoDict[key])

    fun infoHashV1(): Sha1Hash = hash

    fun trackers(): List<AnnounceEntry> {
        // The "announce" URL and every announce-list URL are merged into one list, with duplicates
        // removed and tiers dropped. libtorrent uses "announce" only when announce-list gives no
        // URL, and it keeps each tracker's tier.
        val urls = LinkedHashSet<String>()
        (root["announce"] as? ByteArray)?.let { urls.add(it.toString(Charsets.UTF_8)) }
        (root["announce-list"] as? List<*>)?.forEach { tier ->
            (tier as? List<*>)?.forEach { url -> (url as? ByteArray)?.let { urls.add(it.toString(Charsets.UTF_8)) } }
        }
        return urls.map { AnnounceEntry(it) }
    }

    fun webSeeds(): List<WebSeedEntry> = listOf("url-list", "httpseeds").flatMap { key ->
        when (val value = root[key]) {
            is ByteArray -> listOf(value)
            is List<*> -> value.filterIsInstance<ByteArray>()
            else -> emptyList()
        }
    }.map { WebSeedEntry(it.toString(Charsets.UTF_8)) }

    /**
     * URLEncoder writes a space as '+', where libtorrent's make_magnet_uri writes %20. The stub
     * also adds no "ws=" web seed parameters, which libtorrent includes.
     */
    fun makeMagnetUri(): String = buildString {
        append("magnet:?xt=urn:btih:").append(hash.toHex())
        append("&dn=").append(URLEncoder.encode(name(), "UTF-8"))
        trackers().forEach { append("&tr=").append(URLEncoder.encode(it.url(), "UTF-8")) }
    }
}

class AnnounceEntry(private val url: String) {
    fun url() = url
}

class WebSeedEntry(private val url: String) {
    fun url() = url
}
