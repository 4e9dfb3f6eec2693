/*
 * Sends the first count bytes of chunk as a PUT body over a connection it is given and returns the
 * parsed JSON reply. Before each slice, checkSource re-validates the source file and cancellation
 * state, so a change or cancel stops the write partway. Progress comes from the shared offset,
 * which is only read here.
 */
package ru.velvolor.youtubeblack

import java.io.File
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Job
import kotlin.jvm.internal.Ref
import org.json.JSONObject

private suspend fun uploadChunk(
    connection: HttpsURLConnection,
    count: Int,
    chunk: ByteArray,
    onProgress: (Float) -> Unit,
    offset: Ref.LongRef,
    size: Long,
    file: File,
    source: File,
    modified: Long,
    parent: File,
    archiveRoot: File,
    job: Job,
    cancelled: () -> Boolean,
    isCurrent: () -> Boolean,
): JSONObject {
    connection.requestMethod = "PUT"
    connection.doOutput = true
    connection.setRequestProperty("Content-Type", "application/octet-stream")
    // Fixed-length mode must be set before outputStream opens the connection, or HttpURLConnection
    // throws IllegalStateException.
    connection.setFixedLengthStreamingMode(count)
    connection.outputStream.use { stream ->
        var written = 0
        while (written < count) {
            checkSource(
                sourceFile = file,
                requestedFile = source,
                expectedSize = size,
                expectedModifiedAt = modified,
                archiveDirectory = parent,
                archiveRoot = archiveRoot,
                job = job,
                cancelled = cancelled,
                isCurrent = isCurrent,
            )
            // With count 150000 the slices are 65536, 65536 and 18928 bytes.
            val bytes = minOf(65536, count - written)
            stream.write(chunk, written, bytes)
            written += bytes
            // Chunk upload is reported within the 0.05..0.92 progress range.
            onProgress(((offset.element + written) * 0.87 / size + 0.05).toFloat())
        }
    }
    // Only status 200 is accepted.
    return connection.readJson(
        job = job,
        cancelled = cancelled,
        isCurrent = isCurrent,
        expected = 200,
    )
}
