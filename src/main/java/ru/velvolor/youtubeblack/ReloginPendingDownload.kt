/*
 * A no-argument callback that restarts the YouTube login for a pending download. It builds the
 * login target from the download's video id and its saved format choice.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import androidx.compose.runtime.MutableState

internal class ReloginPendingDownload(
    private val pending: DownloadState,
    private val context: Context,
    private val reloginTarget: MutableState<YoutubeLoginTarget?>,
    private val cookieSettingsOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The stored format choice string is parsed into DownloadOptions again on every call.
        retryYoutubeLogin(context, reloginTarget, cookieSettingsOpen,
            YoutubeLoginTarget(
            "https://www.youtube.com/watch?v=${pending.videoId}",
            DownloadOptions.parse(pending.formatChoice), true
            ))
    }
}
