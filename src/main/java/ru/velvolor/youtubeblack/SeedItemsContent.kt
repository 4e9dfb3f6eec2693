/*
 * Builds one lazy-list row per seeded local video from live per-video seeding progress. Each row
 * gets a status message, a peer and byte summary, and copy, share and menu callbacks with haptic
 * feedback, all passed to SeedFileRow.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import android.content.Intent
import android.text.format.Formatter
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

internal fun LazyListScope.seedItems(
    files: List<LocalVideo>, context: Context, haptics: UiHaptics, progress: State<AutoSeeder.State>
) {
    items(items = files, key = { it.id }) { file ->
        val current = progress.value.videos[file.id]
        val total = file.title
        // Status priority: a paused seeder shows its own message, then the disabled label, then
        // the connecting label until a magnet exists, else the video's message.
        val message = when {
            progress.value.paused -> progress.value.message
            !progress.value.enabled -> "Приостановлено"
            // A missing entry also lands here because its magnet reads as null, so the else branch
            // always has a non-null entry.
            current?.magnet.isNullOrEmpty() -> "Подключаем…"
            else -> current!!.message
        }
        // Peers and sent bytes fall back to 0 without an entry; the summary is null while
        // disabled.
        val description = if (progress.value.enabled) {
            "${current?.peers ?: 0} получателей · ${Formatter.formatFileSize(context, current?.sent ?: 0L)}"
        } else null
        val details = SeedFileSummary(total, message, description, !current?.magnet.isNullOrEmpty())
        // The callback is rebuilt when the progress entry changes; a missing or empty magnet makes
        // it do nothing.
        val magnet = remember<() -> Unit>(current, context, haptics) {
            {
                current?.magnet?.let {
                    if (it.isNotEmpty()) {
                        context.getSystemService(android.content.ClipboardManager::class.java)
                            ?.setPrimaryClip(
                                android.content.ClipData.newPlainText(
                                    "Magnet BitTorrent", it
                                )
                            )
                        haptics.confirm()
                    }
                }
            }
        }
        val share = remember<() -> Unit>(current, haptics, context) {
            {
                current?.magnet?.let {
                    if (it.isNotEmpty()) {
                        haptics.selection()
                        val next = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_TEXT, it)
                        }
                        context.startActivity(
                            Intent.createChooser(next, "Поделиться magnet-ссылкой")
                        )
                    }
                }
            }
        }
        val select = remember(haptics) { { haptics.selection() } }
        SeedFileRow(
            summary = details,
            thumbnail = { SeedThumbnail(file) },
            onCopyMagnet = magnet,
            onShare = share,
            onMenuOpen = select
        )
    }
}
