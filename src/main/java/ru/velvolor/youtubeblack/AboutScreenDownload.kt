/*
 * Downloads the candidate APK, exposing the connection for cancellation and forwarding fractional
 * progress, then hands the file to ready and posts a ready-to-install message.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.HttpsURLConnection

internal suspend fun downloadUpdateForAboutScreen(
    context: Context,
    candidate: AppUpdateManifest,
    connection: AtomicReference<HttpsURLConnection?>,
    progress: (Float) -> Unit,
    ready: (File?) -> Unit,
    message: (String) -> Unit
) {
    val file = AppUpdater.download(
        context,
        candidate,
        { connection.set(it) },
        { ready ->
            progress(ready)
        }
    )
    ready(file)
    message("Обновление готово к установке")
}
