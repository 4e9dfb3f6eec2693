/*
 * Holds the voice recording limits and a header check for whether a file looks like an MP4-family
 * container.
 */
@file:JvmName("VoiceRecorderKt")

package ru.velvolor.youtubeblack

import java.io.File
import java.io.FileInputStream

const val VOICE_RECORD_MAX_MS = 5 * 60 * 1_000L

const val VOICE_RECORD_MIN_MS = 700L

const val VOICE_RECORD_MAX_BYTES = 8L * 1024 * 1024

/**
 * A valid file is 16 bytes to 8 MiB long, and its first box has a big-endian size between 16 and
 * the file length, followed by ftyp. For example, 00 00 00 18 gives a size of 24. Any I/O error
 * returns false.
 */
fun validVoiceRecordingFile(file: File): Boolean = runCatching {
    if (!file.isFile || file.length() !in 16..VOICE_RECORD_MAX_BYTES) return@runCatching false
    FileInputStream(file).use { input ->
        val header = input.readNBytes(12)
        val boxSize = header.take(4).fold(0L) { value, byte -> (value shl 8) or (byte.toLong() and 0xff) }
        header.size == 12 &&
            boxSize in 16..file.length() &&
            header.copyOfRange(4, 8).contentEquals(byteArrayOf('f'.code.toByte(), 't'.code.toByte(), 'y'.code.toByte(), 'p'.code.toByte()))
    }
}.getOrDefault(false)
