/*
 * Sends one GET, PUT or DELETE to the voice-notes API and returns the status code paired with the
 * parsed JSON body. PUT streams a local audio file and carries the note's metadata in headers,
 * DELETE sends the note's metadata as a JSON body, and GET sends no body. A child coroutine
 * disconnects the connection if the scope is cancelled, and the finally block cancels that child.
 */
package ru.velvolor.youtubeblack

import java.io.File
import java.io.FileInputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.json.JSONObject

//  Sends a GET, PUT (audio upload) or DELETE request to the voice notes API.
internal suspend fun CoroutineScope.voiceRequestBody(
    method: String,
    path: String,
    auth: CloudCredentials,
    note: VoiceNote?,
    audio: File?
): Pair<Int, JSONObject> {
        // Only the path prefix is checked, so any suffix under the voice-notes route passes.
        require(method in setOf("GET", "PUT", "DELETE") && path.startsWith("/api/mobile/voice-notes"))
        if (!CloudLibrary.matches(auth)) throw CancellationException("Voice scope changed")
        val c = ServerHttp.open(path, auth.token, auth.origin)
        val abort = launch(Dispatchers.IO, start = CoroutineStart.UNDISPATCHED) { try {
            awaitCancellation()
        } finally {
            c.disconnect()
        } }
        try {
            c.connectTimeout = 10_000
            c.readTimeout = 30_000
            c.useCaches = false
            c.requestMethod = method
            c.setRequestProperty("Accept", "application/json")
            if (method == "PUT") {
                val n = requireNotNull(note) { "Failed requirement." }
                requireNotNull(audio) { "Failed requirement." }; require(validVoiceFile(audio, n))
                c.doOutput = true
                // The file must then supply exactly n.size bytes, because HttpURLConnection throws
                // if the streamed count differs.
                c.setFixedLengthStreamingMode(n.size)
                c.setRequestProperty("Content-Type", "audio/mp4")
                c.setRequestProperty("X-YB-Media-Key", n.mediaKey)
                c.setRequestProperty("X-YB-Position-Ms", n.positionMs.toString())
                c.setRequestProperty("X-YB-Duration-Ms", n.durationMs.toString())
                c.setRequestProperty("X-YB-Sha256", n.sha256)
                FileInputStream(audio).use { i -> c.outputStream.use { o ->
                    val b = ByteArray(32_768)
                    while (true) {
                        val r = i.read(b)
                        if (r < 0) break
                        // Checked after each chunk of up to 32_768 bytes, so cancellation or a
                        // scope change stops the upload between chunks.
                        coroutineContext.ensureActive()
                        if (!CloudLibrary.matches(auth)) throw CancellationException("Voice scope changed")
                        if (r > 0) o.write(b, 0, r)
                    }
                } }
            } else if (method == "DELETE") {
                val n = requireNotNull(note) { "Failed requirement." }
                val body = n.metadata().toString().toByteArray(Charsets.UTF_8)
                c.doOutput = true
                c.setFixedLengthStreamingMode(body.size)
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(body) }
            }
            val code = c.responseCode
            // Responses outside 2xx are read from errorStream, so the server's error body is still
            // returned.
            val stream = if (code in 200..299) c.inputStream else c.errorStream
            // Any exception while reading or parsing yields an empty JSONObject, so callers still
            // get the status code.
            return code to (runCatching { JSONObject(readServerText(stream, 1_048_576)) }.getOrDefault(JSONObject()))
        } finally { abort.cancel(); c.disconnect() }
    }
