/*
 * Runs an ExoPlayer inside a media session that outlives the screens using it. onCreate builds the
 * player and session, and onGetSession hands that one session to every controller. When a
 * controller adds items, only each item's media id is read: resolve looks the id up in the local
 * library or the cloud catalogues, and item rebuilds the URI, metadata and extras from the match.
 * onDestroy releases the player, then the session.
 */
package ru.velvolor.youtubeblack

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.io.File

/**
 * Music playback in the background: MusicPlayback's controller sends bare media ids ("local_<id>"
 * or "server_<owner>_<id>"), and the session resolves them to the library file or the server's
 * content URL with the title, cover and keys that MusicPlayback.refresh() reads back.
 */
class MusicService : MediaSessionService() {
    /**
     * Null before onCreate and after onDestroy; onGetSession returns whatever is held here at the
     * time.
     */
    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        // Passing true with the audio attributes lets the player manage audio focus, and noisy
        // handling pauses playback when the output becomes noisy, such as on unplugged headphones.
        val player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(
                    // Server requests carry the signed-in credentials; local files need none.
                    ServerMediaSources.factory(this) { requireNotNull(CloudLibrary.credentials()) },
                ),
            )
            .setAudioAttributes(
                AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(),
                true,
            )
            .setHandleAudioBecomingNoisy(true)
            .build()
        session = MediaSession.Builder(this, player)
            .setCallback(object : MediaSession.Callback {
                // Example: three ids arrive and the middle one names a deleted video, so the
                // returned list holds two items, in their original order.
                override fun onAddMediaItems(
                    mediaSession: MediaSession,
                    controller: MediaSession.ControllerInfo,
                    mediaItems: MutableList<MediaItem>,
                ): ListenableFuture<MutableList<MediaItem>> =
                    // Ids that no longer resolve are dropped rather than failing the whole list.
                    Futures.immediateFuture(mediaItems.mapNotNull { resolve(it.mediaId) }.toMutableList())
            })
            // The media notification opens the app with the music sheet.
            .setSessionActivity(PendingIntent.getActivity(this, 0,
                Intent(this, MainActivity::class.java).putExtra("show_music", true),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            .build()
    }

    /**
     * The owner may be null when no one is signed in; it only feeds the collection-key helpers.
     * For "local_abc" the library is searched for the video whose id is "abc".
     */
    private fun resolve(id: String): MediaItem? {
        val owner = CloudLibrary.credentials()?.owner
        if (id.startsWith("local_")) {
            val video = VideoLibrary.videos.value.firstOrNull { it.id == id.removePrefix("local_") } ?: return null
            // Artwork is set only when a regular thumbnail.jpg sits beside the media file;
            // otherwise the artwork URI is null.
            val cover = File(video.file.parentFile, "thumbnail.jpg").takeIf { it.isFile }
            return item(
                id, Uri.fromFile(video.file), video.title, video.author, cover?.let(Uri::fromFile),
                video.id, PrnAccess.isRestricted(video), PrnCollectionKeys.local(video, owner).orEmpty(),
            )
        }
        // Any id with neither prefix resolves to nothing and is dropped by onAddMediaItems.
        if (!id.startsWith("server_")) return null
        // The id is the last part, so an owner holding "_" still splits right.
        val serverId = id.substringAfterLast('_').toLongOrNull() ?: return null
        // Example: "server_ann_lee_42" gives id 42 and owner "ann_lee"; "server_ann_x" fails
        // toLongOrNull and returns null.
        val serverOwner = id.removePrefix("server_").substringBeforeLast('_')
        // Both the main and the restricted catalogue are searched, and the first video matching
        // both owner and id wins.
        val video = (CloudLibrary.catalogue.value.videos + CloudLibrary.prnCatalogue.value.videos)
            .firstOrNull { it.owner == serverOwner && it.id == serverId } ?: return null
        // Server items stream from the origin's content endpoint with no artwork; a blank
        // collection key falls back to the computed one, then to an empty string.
        return item(
            id, Uri.parse("${video.origin}/api/mobile/videos/${video.id}/content"), video.title, video.author, null,
            video.offlineId, PrnAccess.isRestricted(video), video.collectionKey.ifBlank { PrnCollectionKeys.remote(video, owner).orEmpty() },
        )
    }

    private fun item(
        id: String, uri: Uri, title: String, artist: String, cover: Uri?,
        favoriteKey: String, restricted: Boolean, collectionKey: String,
    ): MediaItem = MediaItem.Builder()
        .setMediaId(id)
        .setUri(uri)
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(title)
                .setArtist(artist)
                .setArtworkUri(cover)
                .setExtras(Bundle().apply {
                    putString("favorite_key", favoriteKey)
                    putBoolean("restricted_media", restricted)
                    putString("collection_key", collectionKey)
                })
                .build(),
        )
        .build()

    /**
     * Returns the same session for every controller, or null once the service is destroyed.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    /**
     * The player is released before the session that wraps it, and the field is cleared so later
     * onGetSession calls return null.
     */
    override fun onDestroy() {
        session?.run {
            player.release()
            release()
        }
        session = null
        super.onDestroy()
    }
}
