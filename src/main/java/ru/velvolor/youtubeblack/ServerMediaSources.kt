/*
 * Serves media bytes for the player from the cloud server. The factory wraps OriginSource in
 * DefaultDataSource.Factory. OriginSource.open resolves the credentials and checks the target. It
 * sends a Range request, verifies any partial response and skips ahead itself when the server
 * returns the whole file. It then records how many bytes are left. Each read checks the
 * credentials again and stays within that count. close releases the stream and resets all state,
 * so the source can be opened again.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import android.net.Uri

import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource

import java.io.IOException
import java.io.InputStream
import java.net.URI

import javax.net.ssl.HttpsURLConnection

/**
 * Фабрика источников медиа для облачного режима: запросы плеера идут через
 * [ServerHttp] только по путям `/api/mobile/` того же origin, с проверкой
 * текущего подключения.
 */
object ServerMediaSources {

    /**
     * [credentials] даёт данные подключения для запроса плеера; при открытии и
     * каждом чтении они сверяются с текущей библиотекой через [CloudLibrary.matches].
     * Запрос допускается только к `/api/mobile/` того же origin без fragment.
     */
    fun factory(context: Context, credentials: (Uri) -> CloudCredentials): DataSource.Factory =
        DefaultDataSource.Factory(context) { OriginSource(credentials) }

    /**
     * The true passed to BaseDataSource marks the transfer as network traffic for transfer
     * listeners.
     */
    private class OriginSource(
        private val credentials: (Uri) -> CloudCredentials,
    ) : BaseDataSource(true) {
        private var connection: HttpsURLConnection? = null
        private var input: InputStream? = null
        /**
         * Bytes still to deliver, or -1 when the length is unknown.
         */
        private var remaining = -1L
        private var uri: Uri? = null
        private var auth: CloudCredentials? = null
        /**
         * Guards transferEnded so it fires only after transferStarted has run.
         */
        private var started = false
        private var headers: Map<String, List<String>> = emptyMap()

        override fun getResponseHeaders(): Map<String, List<String>> = headers

        override fun open(dataSpec: DataSpec): Long {
            transferInitializing(dataSpec)
            val creds = credentials(dataSpec.uri)
            val target = URI(dataSpec.uri.toString())
            // The normalized scheme and authority must equal the connection's origin, so the token
            // is sent only to that origin.
            require(ServerAddress.normalize("${target.scheme}://${target.rawAuthority}") == creds.origin)
            require(target.rawPath.startsWith("/api/mobile/") && target.rawFragment == null)
            check(CloudLibrary.matches(creds)) { "Подключение изменилось" }
            val pathAndQuery = target.rawPath + (target.rawQuery?.let { "?$it" } ?: "")
            val http = ServerHttp.open(pathAndQuery, creds.token, creds.origin)
            connection = http
            auth = creds
            uri = dataSpec.uri
            try {
                // Байты запрашиваются как есть, без сжатия.
                http.setRequestProperty("Accept-Encoding", "identity")
                // For position 100 and length 50, the header is bytes=100-149. For position 100
                // with no length, it is bytes=100-. addExact throws on overflow, and the catch
                // below then closes the connection.
                if (dataSpec.position > 0 || dataSpec.length != C.LENGTH_UNSET.toLong()) {
                    val last = if (dataSpec.length == C.LENGTH_UNSET.toLong()) {
                        ""
                    } else {
                        Math.addExact(dataSpec.position, dataSpec.length - 1).toString()
                    }
                    http.setRequestProperty("Range", "bytes=${dataSpec.position}-$last")
                }
                val status = ServerHttp.check(http, 200, 206)
                if (status == 206) {
                    // For position 100, bytes 100-149/1000 passes. Only the start is compared; the
                    // end and the total are not checked.
                    val range = Regex("""bytes (\d+)-(\d+)/(?:\d+|\*)""")
                        .matchEntire(http.getHeaderField("Content-Range").orEmpty())
                    require(range != null && range.groupValues[1].toLong() == dataSpec.position) {
                        "Некорректный диапазон файла"
                    }
                }
                val input = http.inputStream
                this.input = input
                var offset = 0L
                // A 200 with a nonzero position means the whole file came back, so the leading
                // bytes are discarded here. When skip returns 0, a single read tells a stall apart
                // from end of file.
                if (status == 200 && dataSpec.position > 0) {
                    while (offset < dataSpec.position) {
                        val skipped = input.skip(dataSpec.position - offset)
                        if (skipped > 0) {
                            offset += skipped
                        } else if (input.read() >= 0) {
                            offset++
                        } else {
                            throw IOException("Файл короче запрошенной позиции")
                        }
                    }
                }
                // A requested length wins. Otherwise, a 1000-byte body with 100 bytes skipped
                // leaves 900. If the server sends no length, the result is -1.
                remaining = when {
                    dataSpec.length != C.LENGTH_UNSET.toLong() -> dataSpec.length
                    else -> http.contentLengthLong.takeIf { it >= 0 }?.minus(offset) ?: -1L
                }
                // HttpURLConnection keys the status line under null, so that entry is dropped.
                headers = http.headerFields.filterKeys { it != null }
                transferStarted(dataSpec)
                started = true
                return remaining
            } catch (error: Exception) {
                // Releases the connection on any failure. started is still false here, so
                // transferEnded is not called.
                close()
                throw error
            }
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            if (length == 0) return 0
            if (remaining == 0L) return C.RESULT_END_OF_INPUT
            val creds = auth
            // Checked on every read, so a change of connection stops playback in mid-stream.
            if (creds == null || !CloudLibrary.matches(creds)) {
                throw IOException("Подключение изменилось")
            }
            // With 10 bytes remaining and a 4096-byte request, at most 10 are read. A missing
            // stream counts as end of input.
            val size = input?.read(
                buffer,
                offset,
                if (remaining >= 0) minOf(length.toLong(), remaining).toInt() else length,
            ) ?: -1
            val left = remaining
            if (size < 0) {
                // An end of stream while bytes are still expected is an error. With an unknown
                // length (-1), it is a normal end.
                if (left > 0) throw IOException("Передача прервалась")
                return C.RESULT_END_OF_INPUT
            }
            if (left >= 0) remaining = left - size
            bytesTransferred(size)
            return size
        }

        override fun getUri() = uri

        override fun close() {
            // The finally block resets the state even when closing the stream throws.
            try {
                input?.close()
            } finally {
                input = null
                connection?.disconnect()
                connection = null
                uri = null
                auth = null
                headers = emptyMap()
                if (started) {
                    started = false
                    transferEnded()
                }
            }
        }
    }
}
