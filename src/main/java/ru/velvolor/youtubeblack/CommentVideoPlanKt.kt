/*
 * Detects a media file's container from its first 16 bytes and turns the result into demuxer
 * arguments for a media tool. commentVideoInputOptions calls the detector, so both functions throw
 * on the same bad input.
 */
@file:JvmName("CommentVideoPlanKt")

package ru.velvolor.youtubeblack

import java.io.File

internal fun commentVideoContainer(file: File): CommentVideoContainer {
    // Files shorter than 16 bytes are rejected before any read, so the header read below gets
    // enough data.
    if (!file.isFile || file.length() < 16L) throw IllegalArgumentException("Медиафайл недоступен или повреждён")
    val head = file.inputStream().use { it.readNBytes(16) }
    if (
        head.size >= 16 &&
        head.copyOfRange(4, 8).contentEquals(byteArrayOf(0x66, 0x74, 0x79, 0x70))
    ) {
        // Big-endian size of the leading atom
        val atomSize = head.take(4).fold(0L) { acc, next -> (acc shl 8) or (next.toLong() and 0xffL) }
        // Example: leading bytes 00 00 00 20 give 32, which passes only if the file is at least 32
        // bytes long.
        if (atomSize < 16L || atomSize > file.length()) throw IllegalArgumentException("Некорректный контейнер MP4")
        return CommentVideoContainer.MOV
    }
    // Checked only after the signature test above fails.
    if (head.size >= 4 && head.copyOfRange(0, 4).contentEquals(byteArrayOf(0x1A, 0x45, 0xDF.toByte(), 0xA3.toByte()))) {
        return CommentVideoContainer.MATROSKA
    }
    throw IllegalArgumentException("Неподдерживаемый формат видео")
}

internal fun commentVideoInputOptions(file: File): List<String> {
    val demuxerOptions = when (commentVideoContainer(file)) {
        CommentVideoContainer.MOV -> listOf("-f", "mov", "-enable_drefs", "0")
        CommentVideoContainer.MATROSKA -> listOf("-f", "matroska")
    }
    // Forcing the format skips probing, and the protocol list limits input to local files and
    // pipes.
    return listOf("-protocol_whitelist", "file,pipe") + demuxerOptions
}
