// Part of the jlibtorrent 2.x stand-in (com.frostwire.jlibtorrent, not served by Maven Central in
// 2.x), written from the app's callers: bencode (BEP 3) encoding and decoding, done for real, and
// the Entry / BDecodeNode classes the app uses.
package com.frostwire.jlibtorrent

import com.frostwire.jlibtorrent.swig.bdecode_node
import java.io.ByteArrayOutputStream

internal object Bencode {
    /** Values: Long/Int, ByteArray/String, List, Map with String keys (written in sorted order). */
    fun encode(value: Any, out: ByteArrayOutputStream = ByteArrayOutputStream()): ByteArray {
        when (value) {
            is Int, is Long -> out.write("i${value}e".toByteArray())
            is String -> encode(value.toByteArray(Charsets.UTF_8), out)
            is ByteArray -> { out.write("${value.size}:".toByteArray()); out.write(value) }
            is List<*> -> { out.write('l'.code); value.forEach { encode(it!!, out) }; out.write('e'.code) }
            is Map<*, *> -> {
                out.write('d'.code)
                value.entries
                    .map { (it.key as String).toByteArray(Charsets.UTF_8) to it.value!! }
                    .sortedWith { a, b -> java.util.Arrays.compareUnsigned(a.first, b.first) }
                    .forEach { (key, item) -> encode(key, out); encode(item, out) }
                out.write('e'.code)
            }
            else -> throw IllegalArgumentException("cannot bencode ${value::class.java}")
        }
        return out.toByteArray()
    }

    /** Decoded value; dict values keep the byte range of each dict in [ranges]. */
    class Decoded(val value: Any, val ranges: Map<Any, IntRange>)

    fun decode(bytes: ByteArray): Decoded {
        val ranges = java.util.IdentityHashMap<Any, IntRange>()
        val reader = Reader(bytes, ranges)
        val value = reader.value(0)
        require(reader.position == bytes.size) { "trailing data after bencoded value" }
        return Decoded(value, ranges)
    }

    private class Reader(val bytes: ByteArray, val ranges: MutableMap<Any, IntRange>) {
        var position = 0

        private fun peek(): Char {
            require(position < bytes.size) { "unexpected end of bencoded data" }
            return bytes[position].toInt().toChar()
        }

        private fun number(end: Char): Long {
            val start = position
            while (peek() != end) position++
            val text = String(bytes, start, position - start, Charsets.US_ASCII)
            position++
            require(Regex("0|-?[1-9][0-9]*").matches(text)) { "bad bencoded number" }
            return text.toLong()
        }

        fun value(depth: Int): Any {
            require(depth < 100) { "bencoded data nested too deep" }
            val start = position
            return when (peek()) {
                'i' -> { position++; number('e') }
                'l' -> {
                    position++
                    val list = ArrayList<Any>()
                    while (peek() != 'e') list.add(value(depth + 1))
                    position++
                    list
                }
                'd' -> {
                    position++
                    val map = LinkedHashMap<String, Any>()
                    while (peek() != 'e') {
                        val key = value(depth + 1)
                        require(key is ByteArray) { "bencoded dict key is not a string" }
                        // Each key is turned into UTF-8 text and a later equal key overwrites the
                        // earlier one, so keys that are not valid UTF-8, or that repeat, can
                        // collapse into one entry. libtorrent's bdecode_node instead keeps each
                        // key's raw bytes and compares them byte for byte.
                        map[key.toString(Charsets.UTF_8)] = value(depth + 1)
                    }
                    position++
                    ranges[map] = start until position
                    map
                }
                in '0'..'9' -> {
                    val length = number(':')
                    require(length <= bytes.size - position) { "bencoded string past the end" }
                    bytes.copyOfRange(position, position + length.toInt()).also { position += length.toInt() }
                }
                else -> throw IllegalArgumentException("bad bencoded data at $start")
            }
        }
    }
}

/** A bencodable value (dict, list, string or integer). */
class Entry internal constructor(private val value: Any) {
    fun bencode(): ByteArray = Bencode.encode(value)
}

/** A decoded bencoded buffer. */
class BDecodeNode private constructor(private val node: bdecode_node) {
    fun swig(): bdecode_node = node

    companion object {
        fun bdecode(data: ByteArray): BDecodeNode = BDecodeNode(bdecode_node(Bencode.decode(data).value))
    }
}
