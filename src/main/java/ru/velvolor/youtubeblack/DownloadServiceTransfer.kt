/*
 * Wraps the service's status reporting as a (message, progress) callback.
 */
package ru.velvolor.youtubeblack

fun DownloadService.transferStatus(): (String, Float) -> Unit = { message, progress ->
    status(message, progress)
}
