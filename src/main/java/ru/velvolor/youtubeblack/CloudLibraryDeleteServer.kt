/*
 * Deletes a video from the user's server library, then removes its local traces. The stored
 * credentials must match the video's owner and origin, and the shared transfer flag must be free.
 * Under the library mutex it sends the DELETE request. A 404 with the server's not-found error
 * counts as success. It then filters the video out of both catalogue flows, rewrites or deletes
 * the cached catalog file, cancels matching pending transfers and deletes its previews. The outer
 * finally clears the transfer flag and nudges the transfer queue and download service.
 */
package ru.velvolor.youtubeblack

import android.util.AtomicFile
import java.io.File
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun deleteServerVideo(video: ServerVideo) {
    val auth = CloudLibrary.credentials()
        ?.takeIf { it.owner == video.owner && it.origin == video.origin }
        ?: error("Войдите в аккаунт библиотеки")
    // The compare-and-set fails while another transfer holds the flag, so deletion never overlaps
    // an upload or download.
    check(VideoLibrary.transferBusy.compareAndSet(false, true)) { "Дождитесь завершения передачи" }
    try {
    CloudLibrary.mutex.withLock {
        // Credentials may change while waiting for the mutex, so they are checked again inside it.
        if (!CloudLibrary.matches(auth)) error("Аккаунт изменился")
        val connection = ServerHttp.open("/api/mobile/videos/${video.id}", auth.token, auth.origin)
        try {
            connection.requestMethod = "DELETE"
            connection.readTimeout = 30_000
            // A 404 carrying the server's "not found" error means the video is already gone
            val alreadyDeleted = connection.responseCode == 404 && run {
                val text = connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                runCatching {
                    JSONObject(text.orEmpty()).optString("error") == "Видео не найдено"
                }.getOrDefault(false)
            }
            if (!alreadyDeleted) {
                ServerHttp.check(connection, 200)
                val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                val response = JSONObject(body)
                // A 200 reply only counts if "deleted" is true and "video_id" equals this video's
                // id.
                if (!response.optBoolean("deleted") || response.optLong("video_id") != video.id) {
                    error("Сервер не подтвердил удаление")
                }
            }
        } catch (error: ServerApiException) {
            // An unauthorized reply invalidates these credentials before the error is rethrown.
            if (error.status == 401) CloudLibrary.invalidate(auth)
            throw error
        } finally {
            connection.disconnect()
        }
        video.derivedId?.let { CommentVideoArchive.clearRemote(CloudLibrary.context, auth.owner, it) }

        // Each catalogue update filters by id only while the catalogue still belongs to
        // auth.owner, so a catalogue switched to another account is left untouched.
        CloudLibrary.prnCatalogue.update { catalogue ->
            if (catalogue.owner != auth.owner) {
                catalogue
            } else {
                catalogue.copy(videos = catalogue.videos.filterNot { it.id == video.id })
            }
        }
        val current = CloudLibrary.catalogue.value
        if (current.owner == auth.owner) {
            val published = current.videos
                .filterNot { it.id == video.id }
            CloudLibrary.catalogue.update { catalogue ->
                if (catalogue.owner != auth.owner) catalogue else catalogue.copy(videos = published, error = "")
            }
            val store = File(CloudLibrary.directory(auth.owner), "catalog.json")
            runCatching {
                val temporary = AtomicFile(store)
                val output = temporary.startWrite()
                try {
                    output.write(
                        published.fold(JSONArray()) { result, item -> result.put(item.json()) }
                            .toString()
                            .toByteArray(Charsets.UTF_8)
                    )
                    temporary.finishWrite(output)
                } catch (error: Exception) {
                    temporary.failWrite(output)
                    throw error
                }
            }.onFailure { store.delete() }
        } else {
            // If the visible catalogue belongs to another owner, the cached file for auth.owner is
            // deleted instead of rewritten.
            File(CloudLibrary.directory(auth.owner), "catalog.json").delete()
        }
        val transfers = PendingServerTransfers.entries.value.filter { transfer ->
            transfer.owner == video.owner && if (transfer.remote != null) {
                transfer.remote.id == video.id
            } else {
                transfer.localId == video.offlineId
            }
        }
        transfers.forEach { transfer ->
            if (!PendingServerTransfers.discard(transfer.owner, transfer.key)) {
                PendingServerTransfers.remove(transfer.owner, transfer.key)
            }
        }
        val previews = File(CloudLibrary.directory(auth.owner), "previews")
        // Previews are matched by the id-plus-underscore prefix, so for id 42 "42_x" is deleted
        // but "420_x" is not.
        previews.listFiles()?.filter { it.name.startsWith("${video.id}_") }?.forEach(File::delete)
    }
    } finally {
        VideoLibrary.transferBusy.set(false)
        ServerTransferQueue.advance()
        DownloadService.kick(CloudLibrary.context)
    }
}
