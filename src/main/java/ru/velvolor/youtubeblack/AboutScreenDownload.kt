package ru.velvolor.youtubeblack

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.HttpsURLConnection

internal suspend fun downloadUpdateForAboutScreen(
    context: Context,
    candidate: AppUpdateManifest,
    connection: AtomicReference<HttpsURLConnection?>,
    progress: MutableState<Float>,
    ready: MutableState<File?>,
    message: MutableState<String>
) {
    // The connection is published as soon as it opens, so code holding the same reference can
    // disconnect it mid-download.
    val file = AppUpdater.download(
        context,
        candidate,
        { connection.set(it) },
        { ready ->
            progress.value = ready
        }
    )
    // Reached only if the download returns normally; a throw leaves the previous file and message
    // untouched.
    ready.value = file
    message.value = "Обновление готово к установке"
}
