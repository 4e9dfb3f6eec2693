/*
 * Restricts torrent creation to a single video file.
 */
package ru.velvolor.youtubeblack

import com.frostwire.jlibtorrent.TorrentBuilder

import java.io.File

internal class VideoFileListener(
    private val video: LocalVideo,
) : TorrentBuilder.Listener {
    /**
     * Directories are accepted so the builder walks into them, and other files are skipped by
     * canonical path comparison.
     */
    override fun accept(filename: String): Boolean = File(filename).isDirectory || File(filename).canonicalFile == video.file.canonicalFile

    override fun progress(
        pieceIndex: Int,
        numPieces: Int,
    ) {
    }
}
