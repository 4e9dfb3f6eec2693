/*
 * Builds authenticated HTTPS connections to mobile API paths and turns unexpected response codes
 * into ServerApiException. Callers get a connection from open, use it, then pass it to check with
 * the codes they accept before reading the body.
 */
package ru.velvolor.youtubeblack

import java.io.IOException
import java.net.URL

import javax.net.ssl.HttpsURLConnection

import org.json.JSONObject

/**
 * Параметры HTTPS-соединений и авторизация запросов к серверам.
 */
object ServerHttp {

    /** Открывает настроенное HTTPS-соединение с токеном в заголовке Authorization. */
    fun open(
        path: String,
        token: String,
        origin: String = ServerProfiles.DEFAULT_ORIGIN,
    ): HttpsURLConnection {
        // Any path outside the mobile API prefix throws IllegalArgumentException before a
        // connection is created.
        require(path.startsWith("/api/mobile/"))
        val connection = URL("${ServerAddress.normalize(origin)}$path")
            .openConnection() as HttpsURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 60_000
        // Redirects are not followed, so a 3xx code reaches check and fails unless the caller
        // accepts it.
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Authorization", "Bearer $token")
        return connection
    }

    /** Проверяет код ответа и переводит серверную ошибку в понятное исключение. */
    @Throws(IOException::class)
    fun check(connection: HttpsURLConnection, vararg accepted: Int): Int {
        val code = connection.responseCode
        if (code !in accepted) {
            val text = readServerText(connection.errorStream, 8192)
            // A non-JSON body or a missing "error" key yields an empty message.
            val message = runCatching { JSONObject(text).optString("error") }.getOrNull().orEmpty()
            // 401 and 404 always get fixed messages; for example, a 500 with {"error":"disk full"}
            // reports "disk full", and with an empty body reports the generic text with code 500.
            val readable = when (code) {
                401 -> "Войдите в аккаунт заново"
                404 -> "Файл или операция недоступны на сервере"
                else -> message.ifBlank { "Ошибка сервера ($code)" }
            }
            throw ServerApiException(code, readable)
        }
        return code
    }
}
