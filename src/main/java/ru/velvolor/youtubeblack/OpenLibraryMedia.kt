/*
 * A no-argument callback that opens a library item. It gives openMedia the prn flag, owner, scope
 * and validation state, along with a PlayOrSelectLibraryMedia action built from the same item,
 * videos, playlist and playback states.
 */
package ru.velvolor.youtubeblack

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class OpenLibraryMedia(
    private val server: ServerVideo,
    private val videos: List<LocalVideo>,
    private val playlist: List<String>,
    private val thisBox: BoxScope,
    private val selectedId: MutableState<String?>,
    private val remotePlaying: MutableState<ServerVideo?>,
    private val prn: Boolean,
    private val owner: String,
    private val libraryScope: CoroutineScope,
    private val validation: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // A fresh play action is built on each call.
        openMedia(prn, owner, libraryScope, validation, PlayOrSelectLibraryMedia(server, videos, playlist, thisBox, selectedId, remotePlaying))
    }
}
