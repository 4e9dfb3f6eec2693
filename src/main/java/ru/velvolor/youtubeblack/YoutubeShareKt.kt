/*
 * Takes the first YouTube video or playlist link from a share intent, checking EXTRA_TEXT, then
 * each clip item's text and uri, then the intent data.
 */
package ru.velvolor.youtubeblack

import android.content.Intent
import kotlin.text.Regex

/**
 * Matches http or https runs that end at whitespace, an angle bracket or a quote.
 */
private val sharedUrl = Regex("https?://[^\\s<>\"']+")

internal fun sharedYoutubeLink(intent: Intent): String? {
    // Intents whose action is not ACTION_SEND give null.
    if (intent.action != Intent.ACTION_SEND) return null
    intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.findYoutubeLink()?.let { return it }
    val clip = intent.clipData
    for (index in 0 until (clip?.itemCount ?: 0)) {
        val item = clip?.getItemAt(index) ?: continue
        item.text?.findYoutubeLink()?.let { return it }
        item.uri?.toString()?.findYoutubeLink()?.let { return it }
    }
    return intent.dataString?.findYoutubeLink()
}

/**
 * Trailing punctuation is trimmed because shared prose often ends a link with a period or a
 * closing bracket. A candidate is kept when DownloadLink.normalize or normalizeYoutubePlaylist
 * returns non-null.
 */
private fun CharSequence.findYoutubeLink(): String? =
    sharedUrl.findAll(this).map { it.value.trimEnd('.', ',', '!', '?', ';', ':', ')', ']', '}') }
        .firstOrNull { DownloadLink.normalize(it) != null || normalizeYoutubePlaylist(it) != null }
