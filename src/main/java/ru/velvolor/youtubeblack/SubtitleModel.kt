/*
 * Downloads, resumes and verifies a speech model file kept under the app's files directory. ensure
 * accepts an existing file only if its length and SHA-256 digest both match. Otherwise it appends
 * to a .part file, sending an HTTP Range request when bytes already exist, and renames that file
 * into place only after it verifies. Callers pass a cancellation check, a percent sink and a hook
 * that gets the live connection and then null.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import javax.net.ssl.HttpsURLConnection

object SubtitleModel {
    /**
     * Expected byte length; the download loop rejects anything longer.
     */
    const val SIZE = 59_707_625L
    const val SHA256 = "422f1ae452ade6f30a004d7e5c6a43195e4433bc370bf23fac9cc591f01a8898"
    private const val MODEL_URL = "https://huggingface.co/ggerganov/whisper.cpp/resolve/" +
        "5359861c739e955e79d9a303bcbc70fb988958b1/ggml-base-q5_1.bin"

    fun file(context: Context): File = File(context.filesDir, "speech-models/ggml-base-q5_1.bin")

    /**
     * Cheap check by length only; ensure also verifies the digest.
     */
    fun ready(context: Context): Boolean = file(context).length() == SIZE

    /**
     * Streams the file in 256 KiB chunks and returns the lowercase hex SHA-256.
     */
    fun digest(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(262_144)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    fun ensure(
        context: Context,
        cancelled: () -> Boolean,
        progress: (Int) -> Unit,
        connection: (HttpsURLConnection?) -> Unit,
    ): File {
        val model = file(context)
        model.parentFile!!.mkdirs()
        if (model.length() == SIZE && digest(model) == SHA256) return model
        val partial = File(model.parentFile, "${model.name}.part")
        // A partial file longer than the model cannot be resumed, so it starts over.
        if (partial.length() > SIZE) partial.delete()
        // Require the remaining download plus 32 MiB of spare space.
        require(context.filesDir.usableSpace > (SIZE + 32L * 1024 * 1024) - partial.length()) {
            "Недостаточно места для модели"
        }
        // A .part file of exactly SIZE bytes skips the network and goes straight to verification.
        if (partial.length() < SIZE) {
            val http = URL(MODEL_URL).openConnection() as HttpsURLConnection
            // Gives the caller the live connection; finally resets it to null once the connection
            // is closed.
            connection(http)
            http.connectTimeout = 20_000
            http.readTimeout = 20_000
            if (partial.length() > 0) http.setRequestProperty("Range", "bytes=${partial.length()}-")
            try {
                val response = http.responseCode
                require(response == 200 || response == 206) { "Не удалось скачать модель ($response)" }
                // On 206, counting continues from the bytes on disk. On 200 the server ignored
                // Range, so both the count and the file restart from zero, because the append flag
                // is false.
                var read = if (response == 206) partial.length() else 0L
                if (response == 206) {
                    val range = http.getHeaderField("Content-Range").orEmpty()
                    // The server must resume at the requested offset; with 1000 bytes on disk, the
                    // header has to start with "bytes 1000-".
                    require(range.startsWith("bytes $read-"))
                }
                http.inputStream.use { input ->
                    FileOutputStream(partial, response == 206).use { output ->
                        val buffer = ByteArray(65_536)
                        while (true) {
                            if (cancelled()) throw CancellationException()
                            val count = input.read(buffer)
                            if (count < 0) break
                            read += count
                            require(read <= SIZE) { "Неверный размер модели" }
                            output.write(buffer, 0, count)
                            // Percent of the total, rounded down; 29,853,812 bytes read gives 49.
                            progress((read * 100 / SIZE).toInt())
                        }
                    }
                }
            } finally {
                http.disconnect()
                connection(null)
            }
        }
        // Checks again so that a cancel after the last read never leads to verification or rename.
        if (cancelled()) throw CancellationException()
        // A bad size or digest deletes the partial file, so the next attempt downloads from
        // scratch.
        if (partial.length() != SIZE || digest(partial) != SHA256) {
            partial.delete()
            throw IOException("Не удалось проверить модель. Повторите загрузку.")
        }
        check(partial.renameTo(model)) { "Не удалось сохранить модель" }
        return model
    }
}
