/*
 * Reads the version declared in yt_dlp/version.py inside a ZIP archive and checks it against a
 * minimum dotted version. The archive may start with a shebang line before the ZIP data.
 * readVersion finds where the ZIP data starts, then findVersion streams through entries under size
 * and count caps. Any failure gives null, and isCompatible rejects null or malformed versions.
 */
package ru.velvolor.youtubeblack

import java.io.File
import java.util.zip.ZipInputStream

object DownloadEngineCompatibility {
    const val BUNDLED_SHA256: String = "89a0d9058ea9018e380b7771898ff46e393a1986dcd13fef331693c87ce1fca4"

    const val MINIMUM_VERSION: String = "2025.11.12"
    private const val MAX_ARCHIVE_BYTES = 32 * 1024 * 1024
    private const val MAX_VERSION_BYTES = 16 * 1024
    private const val MAX_EXPANDED_BYTES = 128 * 1024 * 1024
    private val versionDeclaration =
        Regex("""(?m)^__version__\s*=\s*['"]([0-9]+(?:\.[0-9]+){2,4})['"]""")

    /**
     * Compares numerically part by part, treating missing parts as 0: 2025.11.12.1 passes at the
     * fourth part, 2025.9.30 fails because 9 < 11, and an equal version passes.
     */
    fun isCompatible(version: String?): Boolean {
        if (version?.matches(Regex("[0-9]+(?:\\.[0-9]+){2,4}")) != true) return false
        // A part too large for Int makes the whole check false.
        val actual = version.split('.').map { it.toIntOrNull() ?: return false }
        val minimum = MINIMUM_VERSION.split('.').map { it.toInt() }
        for (index in 0 until maxOf(actual.size, minimum.size)) {
            val diff = (actual.getOrElse(index) { 0 }).compareTo(minimum.getOrElse(index) { 0 })
            if (diff != 0) return diff > 0
        }
        return true
    }

    fun readVersion(file: File): String? = runCatching {
        // Plain bounded ZIP, or a zipapp that starts with a shebang line.
        require(file.length() in 1..MAX_ARCHIVE_BYTES)
        file.inputStream().buffered().use { input ->
            input.mark(512)
            val header = input.readNBytes(512)
            input.reset()
            val newline = header.indexOf('\n'.code.toByte())
            // A shebang prefix is accepted only if its newline falls within the first 512 bytes
            // and the ZIP local header magic follows it directly.
            val offset = when {
                header.zipAt(0) -> 0
                header.take(2) == listOf('#'.code.toByte(), '!'.code.toByte()) &&
                    newline >= 2 && header.zipAt(newline + 1) -> newline + 1
                else -> throw IllegalArgumentException()
            }
            require(input.skip(offset.toLong()) == offset.toLong())
            ZipInputStream(input).use { it.findVersion() }
        }
    }.getOrNull()

    private fun ZipInputStream.findVersion(): String? {
        var entries = 0
        var expanded = 0L
        val discard = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            // Hitting a limit throws, and readVersion turns that into null.
            require(++entries <= 10_000)
            val entry = nextEntry ?: break
            // Other entries are drained so that their decompressed size counts toward the 128 MiB
            // total.
            if (entry.name != "yt_dlp/version.py") {
                while (true) {
                    val read = read(discard)
                    if (read < 0) break
                    expanded += read
                    require(expanded <= MAX_EXPANDED_BYTES)
                }
                continue
            }
            // Reading one byte past the limit tells an oversized version.py apart from one of
            // exactly 16 KiB.
            val bytes = readNBytes(MAX_VERSION_BYTES + 1)
            if (bytes.size > MAX_VERSION_BYTES) return null
            return versionDeclaration.find(bytes.decodeToString())?.groupValues?.get(1)
        }
        return null
    }

    private fun ByteArray.zipAt(offset: Int) =
        offset + 4 <= size && this[offset] == 'P'.code.toByte() &&
            this[offset + 1] == 'K'.code.toByte() && this[offset + 2] == 3.toByte() &&
            this[offset + 3] == 4.toByte()
}
