/*
 * A no-argument callback that asks for a pending download again from its saved source link. It
 * restores the saved format choice, adapts it to that source and passes the pending-request states
 * and permission launcher to requestDownload.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class RetryPendingDownload(
    private val pending: DownloadState,
    private val context: Context,
    private val permission: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val pendingLinks: MutableState<List<String>>,
    private val pendingOptions: MutableState<DownloadOptions?>,
    private val pendingLoginVerified: MutableState<Boolean>,
    private val pendingAnonymousChoice: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // When sourceLink is null nothing happens, and there is no fallback to the video id.
        pending.sourceLink?.let {
                requestDownload(context, permission, pendingLinks, pendingOptions, pendingLoginVerified,
                    pendingAnonymousChoice, listOf(it.url), DownloadOptions.parse(pending.formatChoice).forSource(it),
                    anonymousChoice = false)
            }
    }
}
