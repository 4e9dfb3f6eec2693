/*
 * Sends one JSON request to an account's API over HTTPS and returns the status code with the
 * parsed reply. requestCoroutine opens a coroutine scope. requestBody runs the blocking connection
 * inside it while abortOnCancel's child job disconnects the connection if the scope is cancelled.
 * The scope cannot return while that child still waits.
 */
package ru.velvolor.youtubeblack

import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

private suspend fun CoroutineScope.requestBody(
  path: String,
  account: Account,
  timeoutMs: Int,
  token: String,
  body: JSONObject?,
): Pair<Int, JSONObject> {
  // Paths outside the mobile API fail with IllegalArgumentException before any connection opens.
  require(path.startsWith("/api/mobile/")) { "Некорректный путь API" }
  val connection = URL(account.origin + path).openConnection() as HttpsURLConnection
  val abort = abortOnCancel(connection)

  try {
    connection.apply {
      connectTimeout = 10_000
      readTimeout = timeoutMs
      // A 3xx reply is returned as its own status rather than being followed.
      instanceFollowRedirects = false
      setRequestProperty("Accept", "application/json")
      if (token.isNotEmpty()) setRequestProperty("Authorization", "Bearer $token")
      if (body != null) {
        requestMethod = "POST"
        doOutput = true
        setRequestProperty("Content-Type", "application/json")
        outputStream.use { it.write(body.toString().toByteArray()) }
      }
    }

    val status = connection.responseCode
    val text = readServerText(
      if (status in 200..299) {
        connection.inputStream
      } else {
        connection.errorStream
      },
      2 * 1024 * 1024,
    )

    // A body that is empty or not a JSON object becomes an empty JSONObject, so callers must go by
    // the status.
    return status to runCatching { JSONObject(text) }.getOrDefault(JSONObject())
  } finally {
    // Cancelling the watcher here lets coroutineScope in requestCoroutine complete.
    abort.cancel()
    connection.disconnect()
  }
}

// Disconnects the connection once the surrounding scope is cancelled, unblocking pending I/O.
private fun CoroutineScope.abortOnCancel(connection: HttpsURLConnection): Job {
  // UNDISPATCHED runs the job up to awaitCancellation at once, so it is already waiting before any
  // I/O starts.
  return launch(Dispatchers.IO, CoroutineStart.UNDISPATCHED) {
    try {
      awaitCancellation()
    } catch (cancellation: Throwable) {
      connection.disconnect()
      throw cancellation
    }
  }
}

internal suspend fun requestCoroutine(
  path: String,
  account: Account,
  timeoutMs: Int,
  token: String,
  body: JSONObject?,
): Pair<Int, JSONObject> = coroutineScope {
  requestBody(path, account, timeoutMs, token, body)
}
