/*
 * Streams a voice note's audio over HTTP into a local file after checking the path shape and the
 * credentials' scope. A helper coroutine disconnects the connection if the scope is cancelled, so
 * a blocked read ends, and the finally block cancels that helper. The HTTP status is returned, and
 * the file is written only on 200.
 */
package ru.velvolor.youtubeblack

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

//  Downloads a voice note's audio into the destination file, capped at 8 MiB.
internal suspend fun CoroutineScope.voiceDownloadBody(path: String, auth: CloudCredentials, destination: File): Int {
    // The whole path must match, with a 36-character id made of lowercase hex digits and hyphens.
    require(Regex("/api/mobile/voice-notes/[a-f0-9-]{36}/audio").matches(path))
    if (!CloudLibrary.matches(auth)) throw CancellationException("Voice scope changed")
    val connection = ServerHttp.open(path, auth.token, auth.origin)
    // Started UNDISPATCHED, so it is already suspended in awaitCancellation before the request
    // begins.
    val abort = launch(Dispatchers.IO, start = CoroutineStart.UNDISPATCHED) { try {
        awaitCancellation()
    } finally {
        connection.disconnect()
    } }
    try {
        connection.connectTimeout = 10_000
        connection.readTimeout = 30_000
        connection.useCaches = false
        connection.setRequestProperty("Accept", "audio/mp4")
        val code = connection.responseCode
        if (code == 200) {
            // A missing length reads as -1 and passes this check, so the running total in the loop
            // is what caps the body.
            require(connection.contentLengthLong <= 8_388_608)
            connection.inputStream.use { input ->
                FileOutputStream(destination).use { output ->
                    val buffer = ByteArray(32_768)
                    var total = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        coroutineContext.ensureActive()
                        if (!CloudLibrary.matches(auth)) throw CancellationException("Voice scope changed")
                        total += read.coerceAtLeast(0)
                        require(total <= 8_388_608)
                        if (read > 0) output.write(buffer, 0, read)
                    }
                    // Forces the written bytes to storage before the stream closes and the status
                    // code is returned.
                    output.fd.sync()
                }
            }
        }
        return code
    } finally {
        abort.cancel()
        connection.disconnect()
    }
}
