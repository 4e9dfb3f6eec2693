/*
 * Keeps exported comment videos in per-id folders under a library directory in filesDir, each
 * holding video.mp4, an optional thumbnail.jpg and a video.info.json metadata file. store copies
 * or moves a finished video into a fresh stage under privateDir, writes the thumbnail and metadata
 * there, renames the whole stage into the library in one step and reads it back to check it.
 * readRecord, readLocalVideo and update all go through decode, which rejects symbolic links, paths
 * outside the library, oversized or malformed metadata and records that fail validate. The lock
 * and the set of active stages live in the companion object, so all instances share them, and
 * cleanupStaging skips any stage a running store still has registered.
 */
package ru.velvolor.youtubeblack

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.util.AtomicFile
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

internal class CommentVideoArchiveFiles(
    private val filesDir: File,
    private val cacheDir: File,
    private val privateDir: File
) {
    /**
     * Taken from the companion object, so every instance synchronizes on the same monitor rather
     * than one per instance.
     */
    private val lock = archiveLock

    /**
     * The folder is named by commentVideoArchiveId(exportId), not the raw id; calling libraryRoot
     * here creates filesDir and its library directory when missing and throws if either is a
     * symbolic link.
     */
    fun exportFile(exportId: String): File = File(
        File(libraryRoot(), commentVideoArchiveId(exportId)),
        "video.mp4"
    )

    fun readRecord(exportId: String): CommentExportRecord? = synchronized(lock) {
        // Any failure in decode, such as a missing folder, a link, bad JSON or a failed check,
        // becomes null instead of an exception.
        runCatching { decode(exportId).first }.getOrNull()
    }

    fun readLocalVideo(
        exportId: String,
        contextOwner: String,
        notesOwner: String?
    ): LocalVideo? = synchronized(lock) {
        runCatching {
            val (record, metadata) = decode(exportId)
            // An archive whose owners don't match is reported as null, the same as a missing or
            // unreadable one.
            if (!record.matches(contextOwner, notesOwner)) return@runCatching null
            // Duration is passed in whole seconds, so 90500 ms becomes 90, and the comments flag
            // is true if either the stored flag is set or the timeline has entries.
            LocalVideo(
                commentVideoArchiveId(exportId),
                record.title,
                "",
                record.durationMs / 1000L,
                record.size,
                exportFile(exportId),
                metadata.getLong("comment_added_ms"),
                false,
                commentVideoArchiveId(exportId),
                metadata.optBoolean("contains_comments") ||
                    record.timeline.isNotEmpty(),
                exportId,
                record.contextOwner,
                true,
                record.sourceUrl,
                record.isPrn
            )
        }.getOrNull()
    }

    /**
     * guard is called between steps and inside every copy and hash loop; if it throws, the catch
     * and finally blocks undo whatever the store has done so far.
     */
    fun store(
        record: CommentExportRecord,
        source: File,
        consumeSource: Boolean = false,
        guard: () -> Unit
    ): File {
        validate(record)
        guard()
        val sourcePath = ownedSource(source)
        // The source must already have exactly the recorded size; a 999-byte file for a record of
        // 1000 bytes is refused before anything is written.
        require(sourcePath.isFile && sourcePath.length() == record.size) { "Готовое видео недоступно" }
        val destination = exportFile(record.id)
        val folder = destination.parentFile!!
        // If a folder exists but fails decode, the exception ends the store instead of overwriting
        // that folder.
        val existing = synchronized(lock) { if (folder.exists()) decode(record.id).first else null }
        // Storing the same video twice returns the existing path without rewriting anything, as
        // long as the media fields match and the file is the same path or has the same SHA-256
        // content.
        if (existing != null) {
            require(sameMedia(existing, record)) { "Другое видео уже сохранено с этим идентификатором" }
            require(
                sourcePath == destination.canonicalFile ||
                    sourcePath.digest(guard).contentEquals(destination.digest(guard))
            ) { "Другое видео уже сохранено с этим идентификатором" }
            guard()
            return destination
        }
        // The stage lives under privateDir, outside the library, so decode never sees a
        // half-written archive.
        val staging = File(ownedRoot(privateDir, true), "comment-archive-staging")
        require(
            !Files.isSymbolicLink(staging.toPath()) &&
                (staging.isDirectory || staging.mkdir())
        ) { "Не удалось подготовить хранилище" }
        // A random name per call keeps concurrent stores apart; mkdir failing on a collision stops
        // this store.
        val temporary = File(staging, UUID.randomUUID().toString())
        synchronized(lock) {
            check(temporary.mkdir()) { "Не удалось подготовить хранилище" }
            // Registering the canonical stage path under the lock keeps cleanupStaging from
            // deleting it while the copy runs.
            activeStages.add(temporary.canonicalFile)
        }
        val output = File(temporary, "video.mp4")
        var published = false
        var movedSource = false
        try {
            // Captured once so ensureSourceCurrent can detect any later write to the source by its
            // changed modification time.
            val sourceModifiedAt = sourcePath.lastModified()
            // The source must stay the same file, unchanged, for the whole copy.
            fun ensureSourceCurrent() {
                guard()
                check(
                    ownedSource(source) == sourcePath &&
                        sourcePath.isFile &&
                        sourcePath.length() == record.size &&
                        sourcePath.lastModified() == sourceModifiedAt
                ) { "Готовое видео изменилось. Создайте его ещё раз" }
            }

            ensureSourceCurrent()
            // With consumeSource, a rename is tried first; if renameTo returns false the code
            // falls back to copying.
            movedSource = consumeSource && sourcePath.renameTo(output)
            if (!movedSource) {
                // Usable space must exceed the video size plus the 64 MiB reserve, so a 1 GiB
                // video needs more than 1088 MiB free.
                require(temporary.usableSpace > record.size + RESERVE_BYTES) {
                    "Недостаточно места для сохранения видео"
                }
                sourcePath.inputStream().use { input ->
                    output.outputStream().use { stream ->
                        val buffer = ByteArray(256 * 1024)
                        var copied = 0L
                        while (true) {
                            // Checked before every 256 KiB read, so a source replaced, resized or
                            // touched mid-copy stops the copy.
                            ensureSourceCurrent()
                            val read = input.read(buffer)
                            if (read < 0) break
                            copied += read
                            // Stops as soon as the source yields more bytes than recorded, before
                            // writing them; the check after the loop catches a short source.
                            require(copied <= record.size) { "Готовое видео изменилось" }
                            stream.write(buffer, 0, read)
                        }
                        check(copied == record.size) { "Готовое видео изменилось" }
                        // The copy is flushed to disk before it can be published by the directory
                        // rename.
                        stream.fd.sync()
                    }
                }
                // A last check after the streams close catches a change made during the final
                // read.
                ensureSourceCurrent()
            } else {
                // Opened in append mode only to flush the moved file to disk.
                FileOutputStream(output, true).use { it.fd.sync() }
            }
            guard()
            // thumbnail swallows its own failures, so a video with no extractable frame is still
            // stored, only without thumbnail.jpg.
            thumbnail(output, File(temporary, "thumbnail.jpg"))
            guard()
            // A new archive gets the current time as its added time and marks comments only when
            // the timeline is non-empty.
            writeMetadata(
                temporary,
                metadata(record, System.currentTimeMillis(), record.timeline.isNotEmpty())
            )
            guard()
            synchronized(lock) {
                guard()
                // Checking for the folder and renaming the stage inside one lock means only one of
                // two stores for the same id can publish; the other fails here. The single
                // directory rename makes video, thumbnail and metadata appear together.
                require(!folder.exists() && temporary.renameTo(folder)) { "Не удалось сохранить видео в библиотеку" }
                published = true
                guard()
                // The published folder is read back through decode; a mismatch throws with
                // published set, so the catch block removes the folder.
                require(decode(record.id).first == record) { "Не удалось проверить сохранённое видео" }
            }
            // A copied source is deleted only after publishing and verification have succeeded.
            if (consumeSource && !movedSource) sourcePath.delete()
        } catch (error: Throwable) {
            // A moved source is put back and a published folder is rolled back here. An
            // unpublished stage is removed by the finally block.
            if (movedSource) synchronized(lock) { (if (published) destination else output).renameTo(sourcePath) }
            if (published) synchronized(lock) { deleteOwnedTree(folder) }
            throw error
        } finally {
            // Runs on success too; by then the stage was renamed away, so usually only its
            // activeStages entry is removed.
            synchronized(lock) {
                try {
                    if (temporary.exists()) deleteOwnedTree(temporary)
                } finally {
                    activeStages.remove(temporary.canonicalFile)
                }
            }
        }
        return destination
    }

    /**
     * Only error, upload state, remote id and server URL may change; sameMedia rejects any other
     * difference, and the added time and comments flag are carried over, so the flag stays true
     * once set.
     */
    fun update(record: CommentExportRecord, guard: () -> Unit = {}) {
        synchronized(lock) {
            validate(record)
            guard()
            val (existing, metadata) = decode(record.id)
            require(sameMedia(existing, record)) { "Сохранённое видео изменилось" }
            val next = metadata(
                record,
                metadata.getLong("comment_added_ms"),
                metadata.optBoolean("contains_comments")
            )
            guard()
            val folder = exportFile(record.id).parentFile!!
            writeMetadata(folder, next)
        }
    }

    /**
     * Returns whether a library folder was deleted; a copy under cacheDir/comment-exports is
     * removed too but doesn't affect the result. Because cacheDir is opened without create, a
     * missing cacheDir makes this throw.
     */
    fun remove(exportId: String): Boolean = synchronized(lock) {
        val folder = exportFile(exportId).parentFile!!
        val movedArchive = if (folder.exists()) {
            // The folder must be a real directory lying directly under the canonical library root
            // before its tree is deleted.
            require(
                !Files.isSymbolicLink(folder.toPath()) &&
                    folder.canonicalFile.parentFile == libraryRoot()
            )
            deleteOwnedTree(folder)
        } else false
        val cacheExport = File(ownedRoot(cacheDir, false), "comment-exports")
        if (cacheExport.exists()) {
            require(
                !Files.isSymbolicLink(cacheExport.toPath()) &&
                    cacheExport.canonicalFile.parentFile == cacheDir.canonicalFile
            )
            // This copy is named by the raw exportId, not by the archive id used in the library.
            val legacy = File(cacheExport, exportId)
            if (legacy.exists()) {
                require(
                    !Files.isSymbolicLink(legacy.toPath()) &&
                        legacy.canonicalFile.parentFile == cacheExport.canonicalFile
                )
                deleteOwnedTree(legacy)
            }
        }
        movedArchive
    }

    /**
     * Returns how many stage directories were deleted; a missing or linked privateDir or staging
     * directory gives 0 and nothing is created.
     */
    fun cleanupStaging(): Int = synchronized(lock) {
        if (!privateDir.isDirectory || Files.isSymbolicLink(privateDir.toPath())) {
            return@synchronized 0
        }
        val privateRoot = privateDir.canonicalFile
        val staging = File(privateRoot, "comment-archive-staging")
        if (
            !staging.isDirectory ||
            Files.isSymbolicLink(staging.toPath()) ||
            staging.canonicalFile.parentFile != privateRoot
        ) return@synchronized 0
        // Stages still in use by a running store are left alone.
        staging.listFiles().orEmpty().count {
            // Only entries whose names pass CommentExportFiles.validId, that are real directories
            // directly inside staging and that aren't registered in activeStages are deleted; each
            // successful delete counts once.
            CommentExportFiles.validId(it.name) && it.isDirectory &&
                !Files.isSymbolicLink(it.toPath()) &&
                it.canonicalFile.parentFile == staging.canonicalFile &&
                !activeStages.contains(it.canonicalFile) &&
                deleteOwnedTree(it)
        }
    }

    /**
     * Returns the canonical path, so comparisons with canonicalFile.parentFile in decode and
     * remove compare like with like.
     */
    private fun libraryRoot(): File {
        val documents = ownedRoot(filesDir, true)
        val root = File(documents, "library")
        require(!Files.isSymbolicLink(root.toPath()) && (root.isDirectory || root.mkdir()))
        return root.canonicalFile
    }

    /**
     * With create false, a missing directory throws instead of being made.
     */
    private fun ownedRoot(directory: File, create: Boolean): File {
        require(
            !Files.isSymbolicLink(directory.toPath()) &&
                (directory.isDirectory || (create && directory.mkdirs()))
        )
        return directory.canonicalFile
    }

    /**
     * The source must lie under filesDir, cacheDir or privateDir by normalized path, and no path
     * component from the file up to that root may be a link; for root/a/b/video.mp4 the loop
     * checks video.mp4, b and a.
     */
    private fun ownedSource(source: File): File {
        val normalized = source.absoluteFile.normalize()
        val root = listOf(filesDir, cacheDir, privateDir)
            .map { it.absoluteFile.normalize() }
            .firstOrNull { normalized.toPath().startsWith(it.toPath()) }
            ?: error("Файл находится вне хранилища приложения")
        require(!Files.isSymbolicLink(root.toPath()))
        var cursor = normalized
        while (cursor != root) {
            require(!Files.isSymbolicLink(cursor.toPath())) { "Недопустимая ссылка на файл" }
            cursor = cursor.parentFile
                ?: throw IllegalArgumentException("Required value was null.")
        }
        // After the link checks, the canonical path must still resolve inside the canonical root.
        require(normalized.canonicalFile.toPath().startsWith(root.canonicalFile.toPath()))
        return normalized.canonicalFile
    }

    /**
     * Throws on any failed check; readRecord and readLocalVideo turn that into null, while store
     * and update pass it on.
     */
    private fun decode(exportId: String): Pair<CommentExportRecord, JSONObject> {
        val video = exportFile(exportId)
        val folder = video.parentFile!!
        require(!Files.isSymbolicLink(folder.toPath()) && folder.isDirectory)
        require(folder.canonicalFile.parentFile == libraryRoot())
        require(
            !Files.isSymbolicLink(video.toPath()) && video.isFile &&
                video.canonicalFile.parentFile == folder.canonicalFile
        )
        val metadata = File(folder, "video.info.json")
        require(!Files.isSymbolicLink(metadata.toPath()) && metadata.isFile)
        val size = metadata.length()
        // Two bytes is the smallest possible object, {}. Reading at most one byte past the limit
        // still refuses a file that grew after its length was checked.
        require(size in 2..MAX_METADATA_BYTES)
        val json = metadata.inputStream().use { stream ->
            val bytes = stream.readNBytes(MAX_METADATA_BYTES.toInt() + 1)
            require(bytes.size <= MAX_METADATA_BYTES)
            JSONObject(String(bytes, Charsets.UTF_8))
        }
        require(
            json.getInt("comment_archive_schema") == 1 &&
                json.getString("id") == commentVideoArchiveId(exportId) &&
                json.getString("comment_export_id") == exportId &&
                json.getString("media_type") == "video"
        )
        // Metadata carrying any of these server keys is refused.
        require(
            !json.has("server_scope") && !json.has("server_uid") && !json.has("server_id")
        )
        val duration = json.getLong("duration_ms")
        val timelineJson = json.getJSONArray("comment_timeline")
        val timeline = commentVideoReadTimeline(timelineJson, duration)
        // If commentVideoReadTimeline returns fewer entries than the array holds, the whole
        // archive is refused.
        require(timeline.size == timelineJson.length()) { "Некорректные отметки комментариев" }
        val lineage = commentVideoLineage(json)
        val record = CommentExportRecord(
            id = exportId,
            title = json.getString("title"),
            contextOwner = json.getString("comment_context_owner"),
            notesOwner = json.getString("comment_notes_owner"),
            durationMs = duration,
            size = json.getLong("comment_size"),
            error = json.optString("comment_error"),
            width = json.getInt("width"),
            height = json.getInt("height"),
            timeline = timeline,
            uploadPending = json.getBoolean("comment_upload_pending"),
            remoteId = json.getLong("comment_remote_id"),
            serverUrl = json.getString("comment_server_url"),
            isPrn = lineage.isPrn,
            sourceUrl = lineage.sourceUrl,
            sourceId = lineage.sourceId,
            parentRemoteId = lineage.parentRemoteId
        )
        validate(record)
        // The video file must have exactly the recorded size, so a truncated video fails decode.
        require(video.length() == record.size && json.getLong("comment_added_ms") >= 0)
        return record to json
    }

    /**
     * Writes the same keys decode reads back, plus duration in seconds and an empty uploader.
     */
    private fun metadata(
        record: CommentExportRecord,
        added: Long,
        containsComments: Boolean
    ): JSONObject =
        JSONObject()
            .put("id", commentVideoArchiveId(record.id))
            .put("title", record.title)
            .put("uploader", "")
            .put("duration", record.durationMs / 1000L)
            .put("duration_ms", record.durationMs)
            .put("media_type", "video")
            .put("width", record.width)
            .put("height", record.height)
            .put(
                "contains_comments",
                containsComments || record.timeline.isNotEmpty()
            )
            .put("comment_timeline", commentVideoTimelineJson(record.timeline))
            .put("comment_archive_schema", 1)
            .put("comment_export_id", record.id)
            .put("comment_context_owner", record.contextOwner)
            .put("comment_notes_owner", record.notesOwner)
            .put("comment_size", record.size)
            .put("comment_added_ms", added)
            .put("comment_error", record.error)
            .put("comment_upload_pending", record.uploadPending)
            .put("comment_remote_id", record.remoteId)
            .put("comment_server_url", record.serverUrl)
            .putCommentVideoLineage(
                record.isPrn,
                record.sourceUrl,
                record.sourceId,
                record.parentRemoteId
            )

    /**
     * Bounds include durations from 1 ms to 24 hours, sizes from 33 bytes to 8 GiB and dimensions
     * from 0 to 8640.
     */
    private fun validate(record: CommentExportRecord) {
        require(CommentExportFiles.validId(record.id) && record.title.length <= 240)
        require(
            record.contextOwner.isNotBlank() &&
                record.contextOwner.length <= 512 &&
                record.notesOwner.isNotBlank() &&
                record.notesOwner.length <= 512
        )
        require(
            record.durationMs in 1..86_400_000L &&
                record.size in 33L..MAX_VIDEO_BYTES &&
                record.width in 0..8640 &&
                record.height in 0..8640 &&
                record.error.length <= 200 &&
                record.serverUrl.length <= 4096 &&
                record.remoteId >= 0
        )
        require(record.sourceUrl.length <= 4096)
        if (record.sourceUrl.isNotEmpty()) {
            // A non-empty sourceUrl must already equal its own form as returned by
            // DownloadLink.normalize.
            require(DownloadLink.normalize(record.sourceUrl)?.url == record.sourceUrl)
        }
        require(record.sourceId.length <= 128)
        require(record.sourceId.matches(Regex("[A-Za-z0-9_-]*")))
        require(record.parentRemoteId >= 0)
        require(record.timeline.size <= 400)
        // Timeline entries must be ordered, non-overlapping, non-empty and within the duration;
        // with a duration of 10000, [0,4000] then [4000,9000] passes, but [3000,5000] after
        // [0,4000] fails because 3000 is below 4000.
        var previousEnd = 0L
        record.timeline.forEach {
            require(
                it.startMs >= previousEnd &&
                    it.endMs > it.startMs &&
                    it.endMs <= record.durationMs
            )
            previousEnd = it.endMs
        }
    }

    /**
     * Covers every field except error, uploadPending, remoteId and serverUrl, which update is
     * allowed to change.
     */
    private fun sameMedia(a: CommentExportRecord, b: CommentExportRecord): Boolean =
        a.id == b.id &&
            a.contextOwner == b.contextOwner &&
            a.notesOwner == b.notesOwner &&
            a.title == b.title &&
            a.durationMs == b.durationMs &&
            a.size == b.size &&
            a.width == b.width &&
            a.height == b.height &&
            a.timeline == b.timeline &&
            a.isPrn == b.isPrn &&
            a.sourceUrl == b.sourceUrl &&
            a.sourceId == b.sourceId &&
            a.parentRemoteId == b.parentRemoteId

    /**
     * AtomicFile writes to a side file and replaces the target only on finishWrite, while
     * failWrite discards the partial write. The three names checked for links are the target and
     * the side files AtomicFile may use.
     */
    private fun writeMetadata(folder: File, metadata: JSONObject) {
        val bytes = metadata.toString().toByteArray(Charsets.UTF_8)
        require(bytes.size <= MAX_METADATA_BYTES)
        listOf(
            "video.info.json",
            "video.info.json.new",
            "video.info.json.bak"
        ).forEach { name ->
            require(!Files.isSymbolicLink(File(folder, name).toPath())) {
                "Недопустимая ссылка на метаданные"
            }
        }
        val store = AtomicFile(File(folder, "video.info.json"))
        val output = store.startWrite()
        try {
            output.write(bytes)
            store.finishWrite(output)
        } catch (error: Throwable) {
            store.failWrite(output)
            throw error
        }
    }

    /**
     * guard runs before each 256 KiB read, so hashing a large file can be aborted partway.
     */
    private fun File.digest(guard: () -> Unit): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        inputStream().use { input ->
            val buffer = ByteArray(256 * 1024)
            while (true) {
                guard()
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest()
    }

    /**
     * Takes the sync frame closest to time 0, scaled to fit 640 by 640, and saves it as JPEG at
     * quality 88. A null frame writes nothing, and any exception or out-of-memory error deletes
     * partial output.
     */
    private fun thumbnail(video: File, output: File) {
        var bitmap: Bitmap? = null
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(video.absolutePath)
            bitmap = retriever.getScaledFrameAtTime(
                0,
                MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                640,
                640
            )
            bitmap?.let {
                output.outputStream().use { stream ->
                    check(it.compress(Bitmap.CompressFormat.JPEG, 88, stream))
                    stream.fd.sync()
                }
            }
        } catch (_: Exception) {
            output.delete()
        } catch (_: OutOfMemoryError) {
            output.delete()
        } finally {
            bitmap?.recycle()
            runCatching { retriever.release() }
        }
    }

    /**
     * A link is deleted itself without following it; directories are emptied depth first, and
     * check throws if any child can't be removed. Returns true when the file is gone.
     */
    private fun deleteOwnedTree(file: File): Boolean {
        if (Files.isSymbolicLink(file.toPath())) return file.delete()
        if (file.isDirectory) {
            file.listFiles().orEmpty().forEach { check(deleteOwnedTree(it)) }
        }
        return file.delete() || !file.exists()
    }

    companion object {
        /**
         * 64 KiB limit for video.info.json.
         */
        private const val MAX_METADATA_BYTES = 64 * 1024L
        /**
         * 8 GiB upper bound for a stored video.
         */
        private const val MAX_VIDEO_BYTES = 8L * 1024L * 1024L * 1024L
        /**
         * 64 MiB of free space kept beyond the video size when copying.
         */
        private const val RESERVE_BYTES = 64L * 1024L * 1024L
        private val archiveLock = Any()
        /**
         * A plain set, read and changed only while holding archiveLock.
         */
        private val activeStages = mutableSetOf<File>()
    }
}
