package ru.velvolor.youtubeblack

import com.yausername.youtubedl_android.YoutubeDL

/**
 * Any Throwable from stopping the "download" process is swallowed, so this never throws.
 */
fun interruptDownload() {
    try {
        YoutubeDL.getInstance().destroyProcessById("download")
    } catch (_: Throwable) {
    }
}
