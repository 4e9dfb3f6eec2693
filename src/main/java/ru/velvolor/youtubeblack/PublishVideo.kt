/*
 * Prepares a local video for seeding and adds it to the torrent session. It reuses or builds a
 * torrent of the video's directory and validates it. It then stores the info hash and bundles
 * title, author, duration, hash and stream metadata into a Published record. The record goes into
 * TorrentEngine.seeds only if the seeding generation still matches.
 */
package ru.velvolor.youtubeblack

import android.content.Context

import com.frostwire.jlibtorrent.TorrentBuilder
import com.frostwire.jlibtorrent.TorrentInfo

import java.io.File

import org.json.JSONObject

internal suspend fun publishVideo(
    video: LocalVideo,
    generation: Int,
    context: Context,
): TorrentEngine.Published {
    require(TorrentProtocol.canSeed(video)) {
        "Это видео не участвует в раздаче"
    }
    // A repeated call for a video that is already seeding returns the existing record without
    // touching disk.
    TorrentEngine.seeds[video.id]?.let { return it }
    val directory = video.file.parentFile!!
    val torrentFile = File(directory, "video.torrent")
    val hashFile = File(directory, "torrent-sha256.txt")
    val torrentBytes =
        if (torrentFile.isFile && hashFile.isFile) {
            torrentFile.readBytes()
        } else {
            val generated =
                TorrentBuilder()
                    .path(directory)
                    .pieceSize(1048576)
                    .flags(TorrentBuilder.V1_ONLY)
                    .listener(VideoFileListener(video))
                    .generate()
                    .entry()
                    .bencode()
            TorrentProtocol.validate(TorrentInfo(generated), video.id, generated)
            // Writing under a temporary name and then renaming keeps a half-written torrent from
            // being taken as cached on the next call.
            val temporary = File(directory, "video.torrent.tmp")
            temporary.writeBytes(generated)
            check(temporary.renameTo(torrentFile))
            // The hash is written after the rename, so an interrupted run leaves no hash file and
            // the torrent is regenerated.
            hashFile.writeText(TorrentProtocol.digest(video.file))
            generated
        }
    require(torrentBytes.size <= 2097152)
    val info = TorrentInfo(torrentBytes)
    // Cached bytes are validated too, since they are read back from disk.
    TorrentProtocol.validate(info, video.id, torrentBytes)
    File(directory, "torrent-infohash.txt").writeText(info.infoHashV1().toHex())
    val metadata =
        runCatching {
            JSONObject(File(directory, "video.info.json").readText())
        }.getOrDefault(JSONObject())
    val published =
        TorrentEngine.Published(
            info = info,
            metadata = torrentBytes,
            title = video.title,
            author = video.author,
            duration = video.duration,
            sha256 = hashFile.readText().trim(),
            height = metadata.optInt("height"),
            audioKey = metadata.optJSONObject("download_choice")?.optString("audio_key").orEmpty(),
        )
    // Rejects the result if seeding was stopped or restarted while the torrent was being built,
    // before any session work starts.
    check(TorrentEngine.seeding && generation == TorrentEngine.seedGeneration) {
        "Раздача остановлена"
    }
    val manager = TorrentEngine.start(context)
    // The save path is the parent folder because the torrent's root is the video's directory.
    manager.download(info, directory.parentFile)
    TorrentEngine.seeds[video.id] = published
    return published
}
