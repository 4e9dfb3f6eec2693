/*
 * Uploads a finished comment video to the account's server over HTTPS and returns its server video
 * id and, unless lineage.isPrn is set, a share link. Input, path layout and timeline are validated
 * first. Every network step then runs through connection(), which calls checkSource before and
 * after so the file must stay unchanged and the caller must still want the upload. The flow is:
 * capabilities check, SHA-256 of the file, a POST that opens an upload session or completes at
 * once, chunked PUTs resumed from the server's received offset, a status GET, then a share POST.
 * Progress runs 0–0.05 while hashing, up to 0.93 for chunks, then 0.94, 0.98 and 1.
 */
package ru.velvolor.youtubeblack

import java.io.File
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.net.URI
import java.nio.file.Files
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Entry point that forwards to uploadCommentVideoToServer using its default opener, pause and
 * access check.
 */
internal object CommentVideoServerUpload {
    suspend fun upload(
        auth: CloudCredentials,
        exportId: String,
        file: File,
        title: String,
        durationMs: Long,
        width: Int,
        height: Int,
        isCurrent: () -> Boolean,
        cancelled: () -> Boolean,
        onProgress: (Float) -> Unit,
        timeline: List<CommentVideoTimelineSpan> = emptyList(),
        isPrn: Boolean = false,
        sourceUrl: String = "",
        sourceId: String = "",
        parentRemoteId: Long = 0L,
    ): CommentVideoServerUploadResult = uploadCommentVideoToServer(
        auth, exportId, file, title, durationMs, width, height, isCurrent, cancelled, onProgress, timeline,
        isPrn = isPrn,
        sourceUrl = sourceUrl,
        sourceId = sourceId,
        parentRemoteId = parentRemoteId,
    )
}

/**
 * Largest JSON response body readJson accepts: 32 KiB.
 */
private const val COMMENT_UPLOAD_MAX_JSON = 32 * 1024
/**
 * Upload size limit of 8 GiB, also the bound for the size the server reports for a session.
 */
private const val COMMENT_UPLOAD_MAX_BYTES = 8L * 1024 * 1024 * 1024
/**
 * Largest chunk_size the server may request (8 MiB), which bounds the in-memory chunk buffer.
 */
private const val COMMENT_UPLOAD_MAX_CHUNK = 8 * 1024 * 1024

/**
 * open, pause and checkAccess have defaults; open must return a connection whose URL is exactly
 * auth.origin + path, or connection() rejects it.
 */
suspend fun uploadCommentVideoToServer(
    auth: CloudCredentials,
    exportId: String,
    file: File,
    title: String,
    durationMs: Long,
    width: Int,
    height: Int,
    isCurrent: () -> Boolean,
    cancelled: () -> Boolean,
    onProgress: (Float) -> Unit,
    timeline: List<CommentVideoTimelineSpan> = emptyList(),
    open: (String, CloudCredentials) -> HttpsURLConnection =
        { p, c -> ServerHttp.open(p, c.token, c.origin) },
    pause: suspend (Long) -> Unit = { delay(it) },
    isPrn: Boolean = false,
    sourceUrl: String = "",
    sourceId: String = "",
    parentRemoteId: Long = 0L,
    checkAccess: suspend () -> Unit = { PrnAccess.requireAccess() },
): CommentVideoServerUploadResult = withContext(Dispatchers.IO) {
    val job = coroutineContext[Job]
    // Turns coroutine cancellation, cancelled() or a false isCurrent() into a
    // CancellationException; non-suspending helpers call it between blocking steps.
    fun guard() {
        job?.ensureActive()
        if (cancelled() || !isCurrent()) throw CancellationException("Comment video upload stopped")
    }
    guard()
    val lineage = commentVideoLineage(isPrn, sourceUrl, sourceId, parentRemoteId)
    // With isPrn lineage, access is checked before any work, and a YouTube or unparseable source
    // is allowed only when a parent remote id is given.
    if (lineage.isPrn) checkAccess()
    if (lineage.isPrn) {
        val source = DownloadLink.normalize(lineage.sourceUrl)
        require(source?.isYoutube == false || lineage.parentRemoteId > 0L) {
            "Не удалось определить источник видео"
        }
    }
    // Origin must already be normalized, uid a positive number, token 1 to 16384 characters with
    // no space or control characters, exportId exactly the text UUID.toString produces, title
    // non-blank and at most 512 characters, duration 1 ms to 7 days (604,800,000 ms), and each
    // side 1 to 8640.
    require(
        auth.origin == ServerAddress.normalize(auth.origin) &&
            auth.uid.toLongOrNull()?.let { it > 0 } == true &&
            auth.token.isNotEmpty() && auth.token.length <= 16 * 1024 &&
            auth.token.none { it <= ' ' || it == '\u007f' } &&
            runCatching { UUID.fromString(exportId).toString() == exportId }.getOrDefault(false) &&
            title.isNotBlank() && title.length <= 512 &&
            durationMs in 1..604_800_000L &&
            width in 1..8640 && height in 1..8640,
    )
    val owner = requireNotNull(file.parentFile)
    val library = owner.parentFile
    // Only two layouts pass: exportId/commented.mp4, or library/commented_<exportId>/video.mp4,
    // where signedRoot is the library folder.
    val signedRoot = library?.takeIf {
        file.name == "video.mp4" && owner.name == "commented_" + exportId &&
            it.name == "library"
    }
    require(file.name == "commented.mp4" && owner.name == exportId || signedRoot != null)
    // A symlink on the file, its folder or the library folder is refused, so the checked path
    // cannot point at another file.
    require(!Files.isSymbolicLink(file.toPath()) && !Files.isSymbolicLink(owner.toPath()) &&
        (signedRoot == null || !Files.isSymbolicLink(signedRoot.toPath())),
    )

    // Canonical path, size and mtime are captured once; checkSource compares against them for the
    // rest of the upload.
    val canonical = file.canonicalFile
    val size = canonical.length()
    val modified = canonical.lastModified()
    require(canonical.isFile && size in 1L..COMMENT_UPLOAD_MAX_BYTES)
    val spans = timeline.toList()
    require(spans.size <= 400)
    var cursor = 0L
    val timelineJson = JSONArray()
    for (span in spans) {
        // Spans must be ordered, non-empty and within the duration; touching is allowed: [0,1000]
        // then [1000,2500] passes, but a span starting at 900 after one ending at 1000 fails.
        require(span.startMs >= cursor && span.endMs > span.startMs && span.endMs <= durationMs)
        cursor = span.endMs
        timelineJson.put(JSONObject()
            .put("start_ms", span.startMs).put("end_ms", span.endMs).put("kind", span.kind.name))
    }

    // Failures here throw IllegalStateException rather than IOException, so retry and the chunk
    // recovery never catch them.
    fun checkSource() {
        guard()
        // Canonical equality catches symlinked ancestors; byte size plus mtime
        // catches a rewrite of the file while it is being sent.
        if (file.canonicalFile != canonical || !file.isFile || canonical.length() != size ||
            canonical.lastModified() != modified || Files.isSymbolicLink(file.toPath()) ||
            Files.isSymbolicLink(owner.toPath()) ||
            (signedRoot != null && Files.isSymbolicLink(signedRoot.toPath()))
        ) error(
            "Готовое видео изменилось. Создайте его ещё раз",
        )
    }

    // Runs one request on a /api/mobile/ path and always disconnects afterwards.
    suspend fun <T> connection(path: String, timeout: Int = 60_000,
                               block: suspend (HttpsURLConnection) -> T): T = coroutineScope {
        checkSource()
        require(path.startsWith("/api/mobile/"))
        val conn = open(path, auth)
        // Started undispatched so the cancellation hook exists before the request; cancelling this
        // scope disconnects conn, which unblocks a read or write stuck in I/O.
        val watchdog = launch(Dispatchers.IO, start = CoroutineStart.UNDISPATCHED) {
            suspendCancellableCoroutine<Unit> { continuation ->
                try {
                    continuation.invokeOnCancellation { conn.disconnect() }
                } catch (cause: Exception) {
                    if (!cancelled() && isCurrent()) conn.disconnect()
                }
            }
        }
        try {
            // The opener must not have rewritten the address, so the request goes only to the
            // checked origin.
            require(conn.url.toString() == auth.origin + path) { "Некорректный адрес сервера" }
            // Redirects are not followed, so the request and its bearer header stay on the checked
            // URL.
            conn.instanceFollowRedirects = false
            conn.useCaches = false; conn.connectTimeout = 15_000
            conn.readTimeout = timeout
            conn.setRequestProperty("Authorization", "Bearer ${auth.token}")
            // Asks for uncompressed bodies, matching readJson, which rejects any other
            // Content-Encoding.
            conn.setRequestProperty("Accept-Encoding", "identity")
            checkSource()
            val result = block(conn)
            checkSource()
            result
        } catch (c: Exception) { guard(); throw c } finally {
            watchdog.cancel()
            conn.disconnect()
        }
    }
    // Maps any status outside accepted to a ServerApiException with a user message, then reads a
    // bounded body, checking guard between reads.
    fun readJson(conn: HttpsURLConnection, vararg accepted: Int): JSONObject {
        guard()
        // responseCode blocks until headers arrive, so guard runs again after it.
        val code = conn.responseCode; guard()
        if (code !in accepted) {
            val message = when (code) {
                401 -> "Войдите в аккаунт сервера заново"
                404 -> "Обновите сервер для отправки видео с комментариями"
                409 -> "Этот экспорт уже содержит другой файл"
                413 -> "Файл слишком большой для сервера"
                422 -> "Сервер не смог проверить готовое видео"
                507 -> "Недостаточно места на сервере"
                else -> "Не удалось отправить видео ($code)"
            }
            throw ServerApiException(code, message)
        }
        // Only small, unencoded JSON bodies are accepted.
        val encoding = conn.getHeaderField("Content-Encoding")
        if (encoding != null && !encoding.equals("identity", ignoreCase = true)) {
            throw CommentUploadProtocolException()
        }
        val contentLength = conn.contentLengthLong
        if (contentLength > COMMENT_UPLOAD_MAX_JSON) throw CommentUploadProtocolException()
        val bytes = ByteArrayOutputStream()
        conn.inputStream.use { input ->
            val buffer = ByteArray(4096)
            while (true) {
                guard()
                val length = input.read(buffer)
                if (length < 0) break
                // Checked before writing, so a 40,000-byte body fails as soon as the total would
                // pass 32,768.
                if (bytes.size() + length > COMMENT_UPLOAD_MAX_JSON) throw CommentUploadProtocolException()
                bytes.write(buffer, 0, length)
            }
        }
        guard()
        // A negative value means no length was declared; otherwise the byte count must match
        // exactly, catching truncated bodies.
        if (contentLength >= 0 && contentLength != bytes.size().toLong()) {
            throw CommentUploadProtocolException()
        }
        // Any parse failure becomes a protocol error, which retryable treats as final.
        return try { JSONObject(bytes.toString(Charsets.UTF_8.name())) } catch (c: Exception) {
            throw CommentUploadProtocolException()
        }
    }
    // Sends an optional UTF-8 JSON body of at most 64 KiB with a fixed length, then parses the
    // reply through readJson.
    suspend fun json(path: String, method: String = "GET", body: JSONObject? = null,
                     timeout: Int = 60_000, accepted: IntArray = intArrayOf(200)): JSONObject =
        connection(path, timeout) { conn ->
            conn.requestMethod = method
            if (body != null) {
                val data = body.toString().toByteArray(Charsets.UTF_8)
                require(data.size <= 65536)
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.setFixedLengthStreamingMode(data.size)
                checkSource()
                conn.outputStream.use { it.write(data) }
            }
            readJson(conn, *accepted)
        }
    // Requires an integral number within [min,max]: 3.5 fails because 3.5 != 3.0, and the string
    // "3" fails the Number check.
    fun JSONObject.number(name: String, min: Long, max: Long): Long {
        val value = opt(name)
        if (value !is Number) throw CommentUploadProtocolException()
        val long = value.toLong()
        if (min > long || long > max || value.toDouble() != long.toDouble()) throw CommentUploadProtocolException()
        return long
    }
    // complete must be a real Boolean; true yields video_id (at least 1), false yields null,
    // meaning more bytes are needed.
    fun JSONObject.completeId(): Long? {
        val value = opt("complete")
        if (value !is Boolean) throw CommentUploadProtocolException()
        return if (value) number("video_id", 1L, Long.MAX_VALUE) else null
    }
    // Protocol errors and server statuses other than 409, 429, 500, 502, 503 and 504 end at once;
    // other IOExceptions count as transient.
    fun retryable(c: IOException) = c !is CommentUploadProtocolException && (c !is ServerApiException || c.status in setOf(409, 429, 500, 502, 503, 504))
    // Three attempts with pauses of 500 and then 1000 ms before the third; a 409 is retried only
    // when conflict is true.
    suspend fun <T> retry(conflict: Boolean = false, block: suspend () -> T): T {
        var delay = 500L
        repeat(3) {
            checkSource()
            try { return block() } catch (c: IOException) { guard(); if (!retryable(c) || !conflict && c is ServerApiException && c.status == 409 || it == 2) throw c; pause(delay); delay *= 2 }
        }
        throw IllegalStateException()
    }

    val capabilities = retry { json("/api/mobile/capabilities") }
    // The flag must be exactly Boolean true; a missing key or any other value stops the upload.
    if (capabilities.opt("derived_video_uploads") != true) {
        throw IllegalStateException("Обновите сервер для отправки видео с комментариями")
    }
    checkSource(); onProgress(0f)
    val digest = MessageDigest.getInstance("SHA-256")
    var hashedBytes = 0L
    // Reading must yield exactly size bytes, or the file changed. Hashing fills the first 5% of
    // progress: half the file reports 0.025.
    canonical.inputStream().use { input ->
        val buffer = ByteArray(128 * 1024)
        while (true) {
            checkSource()
            val length = input.read(buffer)
            if (length < 0) break
            hashedBytes += length
            if (hashedBytes > size) error("Готовое видео изменилось")
            digest.update(buffer, 0, length)
            onProgress((hashedBytes.toDouble() / size * 0.05).toFloat())
        }
        if (hashedBytes != size) error("Готовое видео изменилось")
    }
    checkSource()
    // Lowercase hex, 64 characters.
    val sha = digest.digest().joinToString("") { "%02x".format(it) }
    val request = JSONObject().put("export_id", exportId).put("title", title.trim())
        .put("size", size).put("sha256", sha).put("duration_ms", durationMs)
        .put("width", width).put("height", height).put("comment_timeline", timelineJson)
    if (lineage.isPrn) {
        checkAccess()
        request.put("restricted_media", true)
        if (lineage.parentRemoteId > 0L) {
            request.put("source_video_id", lineage.parentRemoteId)
        }
        DownloadLink.normalize(lineage.sourceUrl)?.let {
            request.put("source_key", it.source.key)
                .put("source_url", it.url).put("media_id", it.storageId)
        }
    }
    val begin = retry { json("/api/mobile/uploads", "POST", request, accepted = intArrayOf(200, 201)) }
    // If the server reports complete straight away, its video_id is used and no bytes are sent;
    // otherwise the ticket names the upload session.
    val videoId = begin.completeId() ?: run {
        val token = begin.optString("ticket")
        // Exactly 32 characters from A–Z, a–z, 0–9, underscore and hyphen, so it can go into the
        // path unescaped.
        if (!Regex("[A-Za-z0-9_-]{32}").matches(token)) {
            throw CommentUploadProtocolException()
        }
        val base = "/api/mobile/uploads/$token"
        // The server's received count lets a resumed session start mid-file.
        var offset = begin.number("received", 0L, size)
        val chunkSize = begin.number("chunk_size", 1L, COMMENT_UPLOAD_MAX_CHUNK.toLong()).toInt()
        // Counts consecutive failed chunk attempts; a success or forward progress resets it.
        var transport = 0
        var completed: Long? = null
        RandomAccessFile(canonical, "r").use { raf ->
            while (offset < size && completed == null) {
                checkSource()
                val start = offset
                // The last chunk is shorter: a 10 MiB file with 4 MiB chunks sends 4, 4 and 2 MiB.
                val bytes = ByteArray(minOf(chunkSize.toLong(), size - offset).toInt()); raf.seek(offset); raf.readFully(bytes); checkSource()
                try {
                    val response = connection("$base?offset=$offset") { conn ->
                        conn.requestMethod = "PUT"
                        conn.doOutput = true
                        conn.setFixedLengthStreamingMode(bytes.size)
                        checkSource()
                        conn.outputStream.use { it.write(bytes) }
                        checkSource()
                        // Reported after the bytes are written but before the reply, spanning 0.05
                        // to 0.93.
                        onProgress(0.05f + ((offset + bytes.size).toDouble() / size * 0.88).toFloat())
                        readJson(conn, 200)
                    }
                    completed = response.completeId()
                    offset = response.number("received", 0L, size)
                    // An incomplete reply must acknowledge exactly this chunk; any other received
                    // value is a protocol error.
                    if (completed == null && offset != start + bytes.size.toLong()) throw CommentUploadProtocolException()
                    transport = 0
                } catch (c: IOException) {
                    guard()
                    if (!retryable(c)) throw c
                    transport += 1
                    // The third consecutive failure ends the upload, after pauses of 500 and 1000
                    // ms.
                    if (transport >= 3) throw c
                    pause(500L * (1 shl (transport - 1)))
                    // Ask the server how much of the file it already holds.
                    val status = retry { json(base) }
                    // The session must describe a file of this size.
                    if (status.number("size", 1L, COMMENT_UPLOAD_MAX_BYTES) != size) throw CommentUploadProtocolException()
                    completed = status.completeId()
                    offset = status.number("received", 0L, size)
                    // Forward progress during a failure means the transport works, so the failure
                    // count resets.
                    if (offset > start) transport = 0
                }
                checkSource()
            }
        }
        // If the loop reached size without completion, one status GET must report it, or it is a
        // protocol error.
        completed ?: run {
            checkSource(); onProgress(0.94f)
            val finish = retry { json(base) }
            finish.completeId() ?: throw CommentUploadProtocolException()
        }
    }
    checkSource()
    onProgress(0.98f)
    // Restricted media rechecks access and returns without a share link.
    if (lineage.isPrn) {
        checkAccess()
        checkSource(); onProgress(1f)
        return@withContext CommentVideoServerUploadResult(videoId, "")
    }
    val share = retry { json("/api/mobile/videos/$videoId/share", "POST") }
    val url = share.optString("url")
    if (!validCommentVideoServerShareUrl(url, auth.origin)) {
        throw IllegalStateException("Некорректная ссылка сервера")
    }
    checkSource(); onProgress(1f); CommentVideoServerUploadResult(videoId, url)
}

/**
 * Accepts only https on the same origin, where origin must itself be normalized. The URL may have
 * no user info, query or fragment. The path must be /share/ plus one unreserved-character segment
 * that is already normalized, so /share/abc passes but /share/.. fails. Any parse error yields
 * false.
 */
fun validCommentVideoServerShareUrl(value: String, origin: String): Boolean = runCatching {
    val parsed = URI(value)
    if (value.length > 4096 || parsed.scheme != "https" || parsed.userInfo != null ||
        parsed.rawQuery != null || parsed.rawFragment != null ||
        !Regex("/share/[A-Za-z0-9_.~-]+").matches(parsed.rawPath) ||
        parsed.normalize().rawPath != parsed.rawPath ||
        ServerAddress.normalize("${parsed.scheme}://${parsed.rawAuthority}") != origin ||
        ServerAddress.normalize(origin) != origin
    ) return@runCatching false
    true
}.getOrDefault(false)
