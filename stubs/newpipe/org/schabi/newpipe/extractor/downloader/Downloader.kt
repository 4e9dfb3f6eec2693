// Stand-in for NewPipeExtractor (org.schabi.newpipe.extractor, not served): only the members the app
// calls, written from its callers. The app supplies the Downloader that does the HTTP work.
package org.schabi.newpipe.extractor.downloader

abstract class Downloader {
    abstract fun execute(request: Request): Response
}

class Request(
    private val httpMethod: String,
    private val url: String,
    private val headers: Map<String, List<String>> = emptyMap(),
    private val dataToSend: ByteArray? = null,
) {
    fun httpMethod(): String = httpMethod
    fun url(): String = url
    fun headers(): Map<String, List<String>> = headers
    fun dataToSend(): ByteArray? = dataToSend
}

class Response(
    private val responseCode: Int,
    private val responseMessage: String,
    private val responseHeaders: Map<String, List<String>>,
    private val responseBody: String?,
    private val latestUrl: String?,
) {
    fun responseCode(): Int = responseCode
    fun responseMessage(): String = responseMessage
    fun responseHeaders(): Map<String, List<String>> = responseHeaders
    fun responseBody(): String = responseBody.orEmpty()
    fun latestUrl(): String? = latestUrl
}
