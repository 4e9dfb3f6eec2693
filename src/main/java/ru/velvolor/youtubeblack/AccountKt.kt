/*
 * Reads a whole response stream as text, failing if it exceeds a character limit, and holds the
 * account server base URL.
 */
package ru.velvolor.youtubeblack

import java.io.InputStream
import kotlin.math.min

internal fun readServerText(stream: InputStream?, limit: Int): String {
  if (stream == null) return ""

  return stream.bufferedReader().use { reader ->
    val result = StringBuilder()
    val buffer = CharArray(4096)

    while (true) {
      // Asking for at most limit + 1 chars lets one extra char expose an oversize reply: with
      // limit 10, an 11-char reply fails.
      val limitedCount = min(buffer.size, limit + 1 - result.length)
      val count = reader.read(buffer, 0, limitedCount)
      if (count < 0) break
      result.appendRange(buffer, 0, count)
      require(result.length <= limit) { "Слишком большой ответ сервера" }
    }

    result.toString()
  }
}

internal const val ACCOUNT_SERVER_URL = "https://accounts.example"
