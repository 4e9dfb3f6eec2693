// Stand-in for the app's own backend (not in this repo), for tests and the start command: one
// request and its reply. Replies are worked out under the store's lock and sent after it, so a
// slow reader of a media file holds up no other request.
package ru.velvolor.youtubeblack.standin

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.io.RandomAccessFile
import java.net.URLDecoder

internal const val JSON = "application/json; charset=utf-8"

internal class Reply(
    val status: Int,
    val body: ByteArray? = null,
    val type: String = JSON,
    val file: File? = null,
    val headers: Map<String, String> = emptyMap(),
)

internal fun json(status: Int, node: JsonNode) = Reply(status, mapper.writeValueAsBytes(node))
internal fun error(status: Int, message: String) = json(status, obj().put("error", message))
internal fun none(status: Int) = Reply(status)
internal fun fileReply(file: File, type: String, headers: Map<String, String> = emptyMap()) =
    Reply(200, type = type, file = file, headers = headers)
internal val unauthorized get() = error(401, "Unauthorized")
internal val notFound get() = error(404, "Not found")

internal class Call(val exchange: HttpExchange, val store: Store, val body: ByteArray) {
    val method: String = exchange.requestMethod
    val path: String = exchange.requestURI.rawPath
    /** Host header as host[:port], lowercased, without a trailing dot or the default port. */
    val host: String = exchange.requestHeaders.getFirst("Host").orEmpty().lowercase().let {
        val port = it.substringAfter(':', "")
        it.substringBefore(':').trimEnd('.') + if (port.isEmpty() || port == "443") "" else ":$port"
    }
    val site: Site get() = store.site(host)
    val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&')
        .filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    fun json(): ObjectNode = runCatching { mapper.readTree(body) as ObjectNode }.getOrElse { obj() }

    /** The Telegram id of the bearer token's session on this host, or null. */
    val user: String? by lazy { site.session(bearer) }
    val bearer: String? get() = header("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")

    /** The path's groups when [method] and [pattern] both match. */
    fun match(method: String, pattern: String): List<String>? =
        if (this.method != method) null else Regex(pattern).matchEntire(path)?.groupValues?.drop(1)
}

internal fun send(exchange: HttpExchange, reply: Reply) {
    val headers = exchange.responseHeaders
    reply.headers.forEach { (name, value) -> headers.set(name, value) }
    val file = reply.file
    when {
        file != null -> sendFile(exchange, file, reply.type)
        reply.body == null -> exchange.sendResponseHeaders(reply.status, -1)
        else -> {
            headers.set("Content-Type", reply.type)
            exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            exchange.responseBody.use { it.write(reply.body) }
        }
    }
}

/** Sends a file whole (200) or one byte range of it (206, Content-Range), as a Range header asks. */
private fun sendFile(exchange: HttpExchange, file: File, type: String) {
    val size = file.length()
    val headers = exchange.responseHeaders
    headers.set("Content-Type", type)
    headers.set("Accept-Ranges", "bytes")
    val range = exchange.requestHeaders.getFirst("Range")
        ?.let { Regex("bytes=(\\d*)-(\\d*)").matchEntire(it.trim()) }
    var start = 0L
    var end = size - 1
    if (range != null) {
        val (first, last) = range.destructured
        when {
            first.isEmpty() && last.isNotEmpty() -> start = maxOf(0L, size - last.toLong())
            first.isNotEmpty() -> {
                start = first.toLong()
                if (last.isNotEmpty()) end = minOf(end, last.toLong())
            }
        }
        if (start >= size || start > end) {
            headers.set("Content-Range", "bytes */$size")
            exchange.sendResponseHeaders(416, -1)
            return
        }
        headers.set("Content-Range", "bytes $start-$end/$size")
    }
    val length = end - start + 1
    if (exchange.requestMethod == "HEAD") {
        headers.set("Content-Length", length.toString())
        exchange.sendResponseHeaders(if (range != null) 206 else 200, -1)
        return
    }
    exchange.sendResponseHeaders(if (range != null) 206 else 200, if (length == 0L) -1 else length)
    RandomAccessFile(file, "r").use { input ->
        input.seek(start)
        exchange.responseBody.use { output ->
            val buffer = ByteArray(64 * 1024)
            var left = length
            while (left > 0) {
                val count = input.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
                if (count < 0) break
                output.write(buffer, 0, count)
                left -= count
            }
        }
    }
}
