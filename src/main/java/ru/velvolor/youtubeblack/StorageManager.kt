/*
 * Reports storage usage and runs cleanup: clearing caches, deleting local copies already backed up
 * on the server, and deleting the speech model. Cleanups claim the shared
 * VideoLibrary.transferBusy flag with compareAndSet, so a second operation fails at once instead
 * of waiting. Each then refuses to run while playback, seeding, subtitle work, transfers or an
 * update is active. Whenever the flag was claimed, it is released and
 * ServerTransferQueue.advance() is called on the way out. removable() picks the candidates, and
 * removeOfflineCopies re-checks them against a freshly refreshed catalogue before deleting
 * anything.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import kotlinx.coroutines.ensureActive
import org.json.JSONObject
import java.io.File
import kotlin.coroutines.coroutineContext

/** Storage usage and cleanup operations, run only while no transfer or other storage-dependent work is active. */
object StorageManager {
    /**
     * Unlike workInUse, this also counts the transferBusy flag. idle checks only workInUse because
     * it has already set that flag itself, so inUse would always be true there.
     */
    fun inUse(): Boolean = workInUse() || VideoLibrary.transferBusy.get()

    private fun workInUse(): Boolean = VideoLibrary.download.value.busy || CloudLibrary.transfer.value.busy ||
        SubtitleJobs.running.get() || SubtitleJobs.state.value.busy || StorageActivity.videos.value > 0 ||
        MusicPlayback.state.value.id.isNotBlank() || AutoSeeder.state.value.enabled || AutoSeeder.state.value.running ||
        AppUpdater.active.value

    fun removable(): List<LocalVideo> {
        // Nothing is removable when signed out or when the cached catalogue belongs to a different
        // owner.
        val credentials = CloudLibrary.credentials() ?: return emptyList()
        val catalogue = CloudLibrary.catalogue.value.takeIf { it.owner == credentials.owner } ?: return emptyList()
        // Videos with a pending transfer that has no remote entry yet are never offered for removal.
        val protectedIds = PendingServerTransfers.entries.value
            .filter { entry -> entry.remote == null }
            .map { entry -> entry.localId }
            .toSet()
        // Only available server videos from this account's origin count, keyed by offlineId so
        // they can be matched to local video ids.
        val expected = catalogue.videos
            .filter { video -> video.available && video.origin == credentials.origin }
            .associateBy { video -> video.offlineId }
        return VideoLibrary.videos.value.filter { video ->
            val remote = expected[video.id]
            // A local video qualifies only when its size equals the server size and a trusted
            // digest exists. The content hash itself is compared later, in removeOfflineCopies.
            video.id !in protectedIds && remote != null && video.size == remote.size && backupDigest(video, remote) != null
        }
    }

    /** Returns the expected SHA-256 of the server copy, or null when it cannot be trusted. */
    private fun backupDigest(video: LocalVideo, remote: ServerVideo): String? = if (Regex("[a-fA-F0-9]{64}")
            .matches(remote.sha256)
    ) {
        remote.sha256
    } else {
        // Fallback: use the digest recorded in video.info.json beside the local file. It is
        // accepted only when it is 64 hex characters, the remote revision is non-blank, and scope,
        // id and revision all match the server entry. Any read or parse failure gives null.
        runCatching {
            val local = JSONObject(File(video.file.parentFile, "video.info.json").readText())
            local.optString("server_sha256")
                .takeIf {
                    Regex("[a-fA-F0-9]{64}").matches(it) &&
                        remote.revision.isNotBlank() &&
                        local.optString("server_scope") == remote.owner &&
                        local.optLong("server_id") == remote.id &&
                        local.optString("server_revision") == remote.revision
                }
        }.getOrNull()
    }

    fun snapshot(context: Context): StorageSnapshot {
        val files = StorageFiles(context.filesDir, context.cacheDir)
        val media = VideoLibrary.videos.value
        // The size is measured over each video's whole parent folder. The !! throws if a file has
        // no parent.
        fun usage(audio: Boolean): Long = media.filter { it.isAudio == audio }.sumOf { files.bytes(it.file.parentFile!!) }
        val pending =
            listOf("youtube-incoming", "server-incoming", "torrent-downloads").sumOf { files.bytes(File(context.filesDir, it)) }
        return StorageSnapshot(usage(false), usage(true), pending, files.previewBytes(), files.temporaryBytes(),
            files.bytes(File(context.filesDir, "speech-models")), context.filesDir.usableSpace, removable().size, SubtitleModel.file(context).isFile)
    }

    private inline fun <T> idle(action: () -> T): T {
        // A failed compareAndSet means another transfer or cleanup holds the flag. The check then
        // throws and the finally block is never reached, so the other holder's flag is left alone.
        check(VideoLibrary.transferBusy.compareAndSet(false, true)) { "Дождитесь завершения передачи" }
        try {
            check(!workInUse()) { "Остановите воспроизведение, раздачу и текущие задачи" }
            return action()
        } finally {
            VideoLibrary.transferBusy.set(false)
            ServerTransferQueue.advance()
        }
    }

    fun clearCache(context: Context): Long = idle {
        ThumbnailCache.clear(context) + StorageFiles(context.filesDir, context.cacheDir).clearTemporary()
    }

    suspend fun removeOfflineCopies(context: Context): Int {
        // The flag is handled by hand here. The first catch releases it only on failure, so it
        // stays held through the refresh, verification and deletion.
        check(VideoLibrary.transferBusy.compareAndSet(false, true)) { "Дождитесь завершения передачи" }
        val credentials: CloudCredentials
        try {
            check(!workInUse()) { "Остановите воспроизведение, раздачу и текущие задачи" }
            // Refresh the catalogue so local copies are checked against the server's current state.
            credentials = checkNotNull(CloudLibrary.credentials()) { "Войдите в аккаунт сервера" }
            CloudLibrary.refreshNow()
        } catch (throwable: Throwable) {
            VideoLibrary.transferBusy.set(false)
            ServerTransferQueue.advance()
            throw throwable
        }
        try {
            val catalogue = CloudLibrary.catalogue.value
            // After the refresh, the same account must still be signed in, and the catalogue must
            // be loaded without error. Otherwise the method aborts with nothing deleted.
            check(CloudLibrary.credentials() == credentials && catalogue.owner == credentials.owner &&
                !catalogue.loading && catalogue.error.isBlank()) {
                "Не удалось проверить копии на сервере. Повторите при подключении к интернету"
            }
            val files = StorageFiles(context.filesDir, context.cacheDir)
            val removable = removable()
            val remote = CloudLibrary.catalogue.value.videos.associateBy { video -> video.offlineId }
            val coroutine = coroutineContext
            // First pass: every candidate's file is verified against the server size and digest
            // before any deletion, so one mismatch aborts the whole run. ensureActive is passed in
            // so cancellation can stop the verification.
            removable.forEach { video ->
                val match = remote[video.id] ?: error("Копия на сервере недоступна")
                check(files.matchesBackup(video.file, match.size, backupDigest(video, match).orEmpty()) {
                    coroutine.ensureActive()
                }) {
                    "Копия «${video.title}» отличается от серверной. Файл оставлен на телефоне"
                }
            }
            var removed = 0
            try {
                removable.forEach { video ->
                    coroutine.ensureActive()
                    // Work may start between deletions, so this is re-checked for each video. The
                    // finally block refreshes the library even after a partial run.
                    check(!workInUse()) { "Остановите воспроизведение, раздачу и текущие задачи" }
                    check(files.removeLibraryCopy(video.file.parentFile ?: error("Не найден файл"))) { "Не удалось удалить копию «${video.title}»" }
                    removed++
                }
            } finally { VideoLibrary.refresh() }
            return removed
        } finally {
            VideoLibrary.transferBusy.set(false)
            ServerTransferQueue.advance()
        }
    }

    fun removeSpeechModel(context: Context): Boolean = idle {
        val model = SubtitleModel.file(context)
        // Succeeds when the model is already absent or was deleted.
        !model.exists() || model.delete()
    }
}
