package ru.velvolor.youtubeblack

import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.flow.FlowCollector

// Never returns: collecting a StateFlow does not complete.
suspend fun observeChanges(player: ExoPlayer): Nothing = Account.changes.collect(PlayerChangeCollector(player))

/**
 * The first value is the account the player was opened under; any later change stops playback, so
 * media tied to the previous account does not keep playing.
 */
internal class PlayerChangeCollector(private val player: ExoPlayer) : FlowCollector<Long> {
    private var opened: Long? = null

    override suspend fun emit(value: Long) {
        val first = opened
        if (first == null) opened = value else if (first != value) player.stop()
    }
}
