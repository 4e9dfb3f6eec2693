/*
 * When the pending download has a source link, this callback parses its stored format choice,
 * binds the result to that link and publishes the link's URL.
 */
package ru.velvolor.youtubeblack

import androidx.compose.runtime.MutableState

internal class PendingDownloadSelect(
    private val pending: DownloadState,
    private val optionsPrevious: MutableState<DownloadOptions?>,
    private val optionsUrl: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        pending.sourceLink?.let { link ->
            optionsPrevious.value = DownloadOptions.parse(pending.formatChoice).forSource(link)
            optionsUrl.value = link.url
        }
    }
}
