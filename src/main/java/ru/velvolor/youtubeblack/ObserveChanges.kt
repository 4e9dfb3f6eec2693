package ru.velvolor.youtubeblack

import androidx.media3.exoplayer.ExoPlayer

// Never returns: collecting a StateFlow does not complete.
suspend fun observeChanges(player: ExoPlayer) = Account.changes.collect(PlayerChangeCollector(player))
