package ru.velvolor.youtubeblack

import java.io.IOException

// Repeats the request on I/O errors until the deadline passes; returns null once it has.
suspend fun <T> retryLoginConnection(
    deadlineSeconds: Long,
    nowSeconds: () -> Long = { System.currentTimeMillis() / 1000L },
    onRetry: suspend () -> Unit,
    request: suspend () -> T
): T? {
    // Checked before every attempt, so a passed deadline returns null without calling request;
    // only IOException retries.
    while (nowSeconds() < deadlineSeconds) {
        try {
            return request()
        } catch (e: IOException) {
            onRetry()
        }
    }
    return null
}
