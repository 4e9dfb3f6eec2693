// Part of the jlibtorrent 2.x stand-in (com.frostwire.jlibtorrent, not served by Maven Central in
// 2.x), written from the app's callers: makes a v1 torrent for real from a file or a folder
// (bencoded info dict with SHA-1 piece hashes), asking the listener which files go in.
package com.frostwire.jlibtorrent

import com.frostwire.jlibtorrent.swig.create_flags_t
import java.io.File
import java.security.MessageDigest

class TorrentBuilder {
    interface Listener {
        /** Whether [filename] (an absolute path; folders are asked too) goes into the torrent. */
        fun accept(filename: String): Boolean

        fun progress(pieceIndex: Int, numPieces: Int)
    }

    class Result internal constructor(private val entry: Entry) {
        fun entry(): Entry = entry
    }

    private var path: File? = null
    private var pieceSize = 0
    private var flags = create_flags_t()
    private var listener: Listener? = null

    fun path(value: File) = apply { path = value }

    fun pieceSize(value: Int) = apply { pieceSize = value }

    fun flags(value: create_flags_t) = apply { flags = value }

    fun listener(value: Listener) = apply { listener = value }

    fun generate(): Result {
        val root = checkNotNull(path) { "no path" }.absoluteFile
        require(root.exists()) { "$root does not exist" }
        // Unlike libtorrent 2.x, which makes hybrid v1 and v2 torrents unless the v1-only flag is
        // set, this stub can only make v1 torrents and throws when that flag is missing.
        require(flags.bits and V1_ONLY.bits != 0) { "only v1 torrents can be made" }
        val files = if (root.isDirectory) collect(root).sortedBy { it.relativeTo(root).invariantSeparatorsPath } else listOf(root)
        require(files.isNotEmpty()) { "no files to add" }
        val total = files.sumOf { it.length() }
        val piece = if (pieceSize > 0) pieceSize else defaultPieceSize(total)
        require(piece >= 16 * 1024 && piece and (piece - 1) == 0) { "piece size must be a power of two of at least 16 KiB" }
        val count = ((total + piece - 1) / piece).toInt()
        val pieces = java.io.ByteArrayOutputStream(count * 20)
        val buffer = ByteArray(piece)
        var filled = 0
        var index = 0
        val sha1 = MessageDigest.getInstance("SHA-1")
        files.forEach { file ->
            file.inputStream().use { input ->
                while (true) {
                    val read = input.read(buffer, filled, piece - filled)
                    if (read < 0) break
                    filled += read
                    if (filled == piece) {
                        pieces.write(sha1.digest(buffer))
                        filled = 0
                        listener?.progress(index++, count)
                    }
                }
            }
        }
        if (filled > 0) {
            sha1.update(buffer, 0, filled)
            pieces.write(sha1.digest())
            listener?.progress(index++, count)
        }
        check(index == count) { "files changed while the torrent was made" }
        val info = LinkedHashMap<String, Any>()
        info["name"] = root.name
        info["piece length"] = piece.toLong()
        info["pieces"] = pieces.toByteArray()
        if (root.isDirectory) {
            // No "attr" key is written for any file, so executable and hidden files lose those
            // marks; libtorrent records them unless its no-attributes flag is set.
            info["files"] = files.map { file ->
                mapOf("length" to file.length(), "path" to file.relativeTo(root).invariantSeparatorsPath.split('/'))
            }
        } else {
            info["length"] = root.length()
        }
        return Result(Entry(mapOf("info" to info, "creation date" to System.currentTimeMillis() / 1000L)))
    }

    private fun collect(directory: File): List<File> =
        (directory.listFiles() ?: emptyArray()).filter { listener?.accept(it.absolutePath) ?: true }.flatMap {
            if (it.isDirectory) collect(it) else listOf(it)
        }

    private fun defaultPieceSize(total: Long): Int {
        var size = 16 * 1024
        while (size < 4 * 1024 * 1024 && total / size > 1500) size *= 2
        return size
    }

    companion object {
        val V1_ONLY = create_flags_t(64)
    }
}
