package ru.velvolor.youtubeblack

import com.yausername.youtubedl_android.YoutubeDL

/**
 * Any Throwable from stopping the process (the service's "download" by default) is swallowed, so
 * this never throws.
 */
fun interruptDownload(processId: String = "download") {
    try {
        YoutubeDL.getInstance().destroyProcessById(processId)
    } catch (_: Throwable) {
    }
}
