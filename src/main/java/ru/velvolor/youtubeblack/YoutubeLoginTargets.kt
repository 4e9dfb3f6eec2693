/*
 * Stores at most one failed YouTube download in private SharedPreferences and turns it back into a
 * retry target. rememberFailure overwrites the stored target. current checks it against the
 * library and the pending queue, and falls back to the newest failed YouTube queue entry when
 * nothing is stored. clear and clearForDownloads erase the stored target once it has been queued
 * or once its download id appears in the given set.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import android.content.SharedPreferences

object YoutubeLoginTargets {
    private fun preferences(context: Context): SharedPreferences = context.getSharedPreferences(
        "youtube-login-target",
        Context.MODE_PRIVATE
    )

    fun rememberFailure(
        context: Context,
        url: String,
        options: DownloadOptions,
        fromQueue: Boolean = false
    ) {
        // URLs that do not normalize are ignored without saving anything, and each saved call
        // replaces any earlier target.
        val normalized = YoutubeLink.normalize(url) ?: return
        options.selector()
        preferences(context).edit()
            .putString("url", normalized)
            .putString("options", options.json())
            .putBoolean("from_queue", fromQueue)
            .apply()
    }

    fun current(context: Context): YoutubeLoginTarget? {
        val preferences = preferences(context)
        // A missing or unparsable record becomes null instead of throwing, and the code then falls
        // through to the queue fallback below.
        val stored = runCatching {
            val url = YoutubeLink.normalize(preferences.getString("url", "").orEmpty()) ?: return@runCatching null
            YoutubeLoginTarget(
                url = url,
                options = DownloadOptions.parse(preferences.getString("options", "").orEmpty()),
                fromQueue = preferences.getBoolean("from_queue", false)
            )
        }.getOrNull()
        if (stored != null) {
            if (VideoLibrary.contains(stored.downloadId)) return null
            val entry = PendingDownloads.entries.value.firstOrNull {
                it.downloadId == stored.downloadId
            }
            if (stored.fromQueue && entry == null) {
                return null
            }
            // A matching entry that is not in error, is busy, or is queued returns null directly.
            // The queue fallback is skipped.
            if (entry != null && (!entry.error || entry.busy || entry.queued)) {
                return null
            }
            // A failed queue entry supplies its own format choice; an unparsable one yields no target
            return if (entry != null) {
                runCatching {
                    stored.copy(
                        options = DownloadOptions.parse(entry.formatChoice),
                        fromQueue = true
                    )
                }.getOrNull()
            } else {
                stored
            }
        }
        // lastOrNull picks the failed, idle YouTube entry that comes latest in list order.
        val entry = PendingDownloads.entries.value.lastOrNull {
            it.error &&
                !it.busy &&
                !it.queued &&
                it.sourceLink?.isYoutube == true
        } ?: return null
        return runCatching {
            YoutubeLoginTarget(
                url = "https://www.youtube.com/watch?v=${entry.videoId}",
                options = DownloadOptions.parse(entry.formatChoice),
                fromQueue = true
            )
        }.getOrNull()
    }

    fun clear(context: Context, target: YoutubeLoginTarget) {
        val preferences = preferences(context)
        val url = YoutubeLink.normalize(preferences.getString("url", "").orEmpty())
        val options = runCatching {
            DownloadOptions.parse(preferences.getString("options", "").orEmpty())
        }.getOrNull()
        // Storage is wiped only when the URL and the media type both match, so a newer target for
        // another video is kept.
        if (url == target.url && options?.audioOnly == target.options.audioOnly) {
            preferences.edit().clear().apply()
        }
    }

    fun clearForDownloads(context: Context, ids: Set<String>) {
        val preferences = preferences(context)
        val target = runCatching {
            YoutubeLoginTarget(
                url = YoutubeLink.normalize(preferences.getString("url", "").orEmpty()) ?: return@runCatching null,
                options = DownloadOptions.parse(preferences.getString("options", "").orEmpty())
            )
        }.getOrNull()
        // When no target is stored, the null id is never in the set, so nothing is cleared.
        if (target?.downloadId in ids) preferences.edit().clear().apply()
    }
}
