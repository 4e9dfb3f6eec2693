package ru.velvolor.youtubeblack

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import androidx.media3.common.AudioAttributes
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

/**
 * Holds the video players of the library screen, bound through VideoPlaybackConnection with the
 * action ru.velvolor.youtubeblack.VIDEO_PLAYER. A player lives until it is handed back with
 * close() or the service is destroyed; the connection sets the media item.
 */
class VideoPlaybackService : Service() {
    private val players = mutableSetOf<ExoPlayer>()
    private val binder = LocalBinder()

    inner class LocalBinder : Binder() {
        /**
         * Builds a player whose plain HTTP requests carry [headers]. Restricted media opens only
         * while Pro access can be used.
         */
        fun open(headers: Map<String, String>, restricted: Boolean): ExoPlayer {
            check(!restricted || PrnAccess.canUseNow()) { "Для этого раздела нужен Pro" }
            // Without extra headers, server requests go through ServerMediaSources, which sends the
            // signed-in token only to that server's own media paths.
            val sources = if (headers.isEmpty()) {
                ServerMediaSources.factory(this@VideoPlaybackService) { requireNotNull(CloudLibrary.credentials()) }
            } else {
                DefaultDataSource.Factory(
                    this@VideoPlaybackService,
                    DefaultHttpDataSource.Factory().setDefaultRequestProperties(headers),
                )
            }
            val player = ExoPlayer.Builder(this@VideoPlaybackService)
                .setMediaSourceFactory(DefaultMediaSourceFactory(sources))
                // Passing true lets ExoPlayer manage audio focus, so music pauses for the video.
                .setAudioAttributes(AudioAttributes.DEFAULT, true)
                .setHandleAudioBecomingNoisy(true)
                .build()
            players += player
            return player
        }

        fun close(player: ExoPlayer) {
            // Only players opened here are released; a second close of the same player is a no-op.
            if (players.remove(player)) player.release()
        }
    }

    override fun onBind(intent: Intent?): IBinder? =
        binder.takeIf { intent?.action == "ru.velvolor.youtubeblack.VIDEO_PLAYER" }

    override fun onDestroy() {
        players.forEach { it.release() }
        players.clear()
        super.onDestroy()
    }
}
