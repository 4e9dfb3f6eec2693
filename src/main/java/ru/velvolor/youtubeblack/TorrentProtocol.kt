/*
 * Decides which local media may be shared as torrents and checks a received torrent against a
 * media id. validate is the entry point: it checks the id and the parsed TorrentInfo's single
 * file, sizes and sources, then rawFile re-reads the raw info dictionary fields. When torrent
 * bytes are given, their top-level tracker and HTTP-seed keys are checked too. Each failed check
 * throws IllegalArgumentException through require.
 */
package ru.velvolor.youtubeblack

import com.frostwire.jlibtorrent.BDecodeNode
import com.frostwire.jlibtorrent.FileStorage
import com.frostwire.jlibtorrent.TorrentInfo
import com.frostwire.jlibtorrent.swig.bdecode_node
import java.io.File
import java.security.MessageDigest

object TorrentProtocol {
    const val MAX_METADATA = 2 * 1024 * 1024

    fun validId(id: String) = Regex("[A-Za-z0-9_-]{11}").matches(id)
    /**
     * Accepts a bare 11-character id, or that id after the audio_ prefix, which makes 17
     * characters in total.
     */
    fun validMediaId(id: String) = validId(id) || (id.startsWith("audio_") && validId(id.removePrefix("audio_")))
    /**
     * Derived items are never seeded; audio may have any extension, but video must be an mp4 file.
     */
    fun canSeed(video: LocalVideo) =
        !video.isDerived &&
        !PrnAccess.isRestricted(video) &&
        validMediaId(video.id) &&
        (video.isAudio || video.file.extension == "mp4")
    fun isAudio(id: String) = id.length == 17 && id.startsWith("audio_") && validId(id.removePrefix("audio_"))
    /**
     * Strips the prefix only from a valid audio id, so any other string comes back unchanged.
     */
    fun youtubeId(id: String) = if (isAudio(id)) id.removePrefix("audio_") else id

    private val audioFiles = setOf(
        "audio.m4a", "audio.mp3", "audio.ogg", "audio.opus",
        "audio.webm", "audio.flac", "audio.wav"
    )

    /**
     * An audio id must point at one listed audio name inside a folder named after the id; a video
     * id allows only id/video.mp4.
     */
    fun validMediaPath(id: String, path: String) =
        validMediaId(id) && if (isAudio(id)) {
            path.startsWith("$id/") && path.removePrefix("$id/") in audioFiles
        } else {
            path == "$id/video.mp4"
        }

    /**
     * Streams the file in 128 KiB chunks and returns SHA-256 as 64 lowercase hex characters, two
     * per byte.
     */
    fun digest(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(128 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    private fun raw_file_absent(node: bdecode_node) = node.type() == bdecode_node.type_t.none_t
    private fun raw_file_text(node: bdecode_node, expected: String) =
        node.type() == bdecode_node.type_t.string_t && node.string_value_s() == expected
    private fun raw_file_path(expected: String, node: bdecode_node) =
        node.type() == bdecode_node.type_t.list_t &&
            node.list_size() == 1 &&
            raw_file_text(node.list_at(0), expected)

    /**
     * Checks the raw bencoded info dictionary as it is stored. name, and name.utf-8 if present,
     * must equal the id. The one file's path list must hold exactly the parsed file name without
     * the id folder, for example [video.mp4] for id/video.mp4.
     */
    private fun rawFile(info: TorrentInfo, id: String) {
        require(raw_file_text(info.info("name"), id)) { "Небезопасное имя раздачи" }
        val utf8Name = info.info("name.utf-8")
        require(raw_file_absent(utf8Name) || raw_file_text(utf8Name, id)) { "Небезопасное имя раздачи" }

        val files = info.info("files")
        require(files.type() == bdecode_node.type_t.list_t && files.list_size() == 1) { "Неверный список файлов" }
        val file = files.list_at(0)
        require(file.type() == bdecode_node.type_t.dict_t) { "Неверный файл" }
        val expectedPath = info.files().filePath(0).removePrefix("$id/")
        val path = file.dict_find_s("path")
        require(raw_file_path(expectedPath, path)) { "Небезопасный путь в раздаче" }
        val utf8Path = file.dict_find_s("path.utf-8")
        require(raw_file_absent(utf8Path) || raw_file_path(expectedPath, utf8Path)) { "Небезопасный путь в раздаче" }
        // Attribute keys are checked at both the info level and the file level, and symlink path
        // keys must be absent at both levels.
        listOf(info.info("attr"), file.dict_find_s("attr")).forEach { attr ->
            require(raw_file_absent(attr) || raw_file_text(attr, "")) { "Недопустимые атрибуты файла" }
        }
        require(raw_file_absent(info.info("symlink path")) && raw_file_absent(file.dict_find_s("symlink path"))) {
            "Символические ссылки запрещены"
        }
    }

    fun validate(info: TorrentInfo, id: String, raw: ByteArray? = null) {
        // Only a public torrent with exactly one file passes, so file index 0 below is the whole
        // content.
        require(validMediaId(id) && info.isValid && !info.isPrivate && info.numFiles() == 1) { "Неверная раздача" }
        val path = info.files().filePath(0)
        require(validMediaPath(id, path) &&
            !info.files().fileAbsolutePath(0) &&
            !info.files().padFileAt(0) &&
            info.files().fileFlags(0).and_(FileStorage.FLAG_SYMLINK).to_int() == 0)
        { "Недопустимые пути в раздаче" }

        // Total size must be from 1 byte to 50 GiB (50 shl 30). Piece length must be from 16 KiB
        // to 4 MiB inclusive, because the bound 4_194_305 is exclusive.
        val size = info.totalSize()
        val piece = info.pieceLength().toLong()
        require(size in 1L..(50L shl 30) && piece in 16_384L until 4_194_305L) {
            "Недопустимый размер раздачи"
        }
        // Runs after the one-file check, so the expected path that rawFile reads from file 0
        // exists.
        rawFile(info, id)
        // When raw bytes are given, none of these keys may appear at all, not even with an empty
        // value.
        if (raw != null) {
            val root = BDecodeNode.bdecode(raw).swig()
            listOf("announce", "announce-list", "url-list", "httpseeds").forEach { field ->
                require(root.dict_find_s(field).type() == bdecode_node.type_t.none_t) {
                    "Трекеры и HTTP-источники запрещены"
                }
            }
        }
        // Checked in every case, using the trackers and web seeds that TorrentInfo parsed.
        require(info.webSeeds().isEmpty() && info.trackers().isEmpty()) {
            "Раздача должна работать без HTTP-источников и трекеров"
        }
    }
}
