/*
 * A no-argument callback that starts playback of one server library item. It prefers a local video
 * whose id equals the item's offlineId.
 */
package ru.velvolor.youtubeblack

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableState

internal class PlayOrSelectLibraryMedia(
    private val server: ServerVideo,
    private val videos: List<LocalVideo>,
    private val playlist: List<String>,
    private val thisBox: BoxScope,
    private val selectedId: MutableState<String?>,
    private val remotePlaying: MutableState<ServerVideo?>,
) : () -> Unit {
    override fun invoke() {
        // Аудио идёт в плеер музыки; видео открывается из офлайн-копии, если она есть, иначе с сервера.
        if (server.mediaType == "audio") {
                val local = videos.firstOrNull { it.id == server.offlineId }
                // Example: a local copy with id "42" gives "local_42"; with no local copy, owner
                // "u" and id "7" give "server_u_7".
                val entry = local?.let { "local_${it.id}" }
                    ?: "server_${server.owner}_${server.id}"
                MusicPlayback.play(entry, playlist)
                // Returning here means an audio item never changes selectedId or remotePlaying.
                return
            }
            val local = videos.firstOrNull { it.id == server.offlineId }
            // Each video call sets exactly one of the two states, and the other keeps its previous
            // value.
            if (local != null) selectedId.value = local.id else remotePlaying.value = server
    }
}
