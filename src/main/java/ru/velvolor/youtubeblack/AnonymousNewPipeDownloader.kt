/*
 * Serves the NewPipe extractor's HTTP requests through OkHttp without cookies, under fixed
 * timeouts. Each request must run on a thread whose operation field holds a NewPipeOperation. The
 * call is registered with that operation before it executes and released afterwards. checkActive
 * is called before sending, after the reply arrives and before each body read. Bodies are capped
 * at 24 MiB and decoded to text.
 */
package ru.velvolor.youtubeblack

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URI
import java.util.concurrent.TimeUnit
import okhttp3.CookieJar
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.downloader.Response
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException

internal class AnonymousNewPipeDownloader : Downloader() {
  val operation = ThreadLocal<NewPipeOperation>()
  private val client = OkHttpClient.Builder()
    .cookieJar(CookieJar.NO_COOKIES)
    .connectTimeout(10, TimeUnit.SECONDS)
    .readTimeout(20, TimeUnit.SECONDS)
    .callTimeout(30, TimeUnit.SECONDS)
    .followSslRedirects(false)
    .build()

  override fun execute(request: Request): Response {
    // A thread with no operation set cannot make requests.
    val activeOperation = operation.get() ?: throw IOException("NewPipe request outside extraction")
    activeOperation.checkActive()

    require(URI(request.url()).scheme.equals("https", ignoreCase = true)) {
      "Insecure extractor request"
    }

    // OkHttp rejects POST, PUT and PATCH without a body, so those methods get an empty one when no
    // data is sent.
    val payload = request.dataToSend()?.toRequestBody() ?: if (request.httpMethod() in
      listOf("POST", "PUT", "PATCH")
    ) {
      ByteArray(0).toRequestBody()
    } else {
      null
    }

    val builder = okhttp3.Request.Builder()
      .url(request.url())
      .method(request.httpMethod(), payload)
      .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:153.0) Gecko/20100101 Firefox/153.0")

    // Removing a header before adding its values lets extractor headers replace the default
    // User-Agent and carry several values.
    request.headers().forEach { (name, values) ->
      builder.removeHeader(name)
      values.forEach { value -> builder.addHeader(name, value) }
    }

    val call = client.newCall(builder.build())
    activeOperation.register(call)

    try {
      call.execute().use { response ->
        activeOperation.checkActive()
        // HTTP 429 is reported to the extractor as a reCaptcha challenge.
        if (response.code == 429) {
          throw ReCaptchaException("reCaptcha Challenge requested", request.url())
        }

        val body = response.body

        val responseBody = ByteArrayOutputStream().also { result ->
          if (request.httpMethod() != "HEAD" && body != null) {
            // An unknown length is -1 and passes this check, so the read loop enforces the cap as
            // bytes arrive.
            require(body.contentLength() <= MAX_RESPONSE_BYTES) { "Extractor response too large" }
            body.byteStream().use { input ->
              val buffer = ByteArray(65536)

              while (true) {
                activeOperation.checkActive()
                val count = input.read(buffer)
                if (count < 0) break
                require(result.size().toLong() + count <= MAX_RESPONSE_BYTES) {
                  "Extractor response too large"
                }
                result.write(buffer, 0, count)
              }
            }
          }
        }

        // The body's declared charset is used for decoding, and UTF-8 applies when none is
        // declared.
        val charset = body?.contentType()?.charset(Charsets.UTF_8) ?: Charsets.UTF_8

        return Response(
          response.code,
          response.message,
          response.headers.toMultimap(),
          String(responseBody.toByteArray(), charset),
          response.request.url.toString(),
        )
      }
    } finally {
      activeOperation.release(call)
    }
  }

  private companion object {
    const val MAX_RESPONSE_BYTES = 24L * 1024 * 1024
  }
}
