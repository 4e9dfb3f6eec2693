/*
 * Gathers and stages the inputs for rendering a video together with its private text and voice
 * comments. capture checks restricted-content access and builds a CommentVideoSnapshot of the
 * chosen local or server video and the owner's non-deleted notes for that media key. It then
 * refines the snapshot's duration from the local file's metadata. prepare confines the work
 * directory, and prepareCommentVideoInputs filters notes to the trim range, downloads and verifies
 * a server source when there is no local file, and copies each voice clip into an inputs folder.
 * Cancellation and the snapshot's checkCurrent and checkSource checks are re-run between steps,
 * and the staging folder is deleted unless a result is returned.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import android.media.MediaMetadataRetriever
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Context-bound entry points: they resolve stores and credentials from the Context and delegate to
 * the top-level functions below, which take these as parameters.
 */
internal object CommentVideoInputs {
    suspend fun capture(
        context: Context,
        entry: LibraryEntry,
        owner: PrivateNotesOwner,
    ): CommentVideoSnapshot {
        // Credentials are read once here, and the same function is passed on as a supplier so
        // captureCommentVideoInputs can compare later reads with this value.
        val auth = CloudLibrary.credentials()
        // A missing or empty export id means no archived record, so neither lineage nor the
        // record's restricted flag applies.
        val record = entry.local?.commentExportId
            ?.takeIf { it.isNotEmpty() }
            ?.let { CommentVideoArchive.readRecord(context, it) }
        // A flag on the local file, the server video or the archived record is enough to require
        // access before any notes are read.
        val restricted = entry.local?.let { PrnAccess.isRestricted(it) } == true ||
            entry.remote?.let { PrnAccess.isRestricted(it) } == true ||
            record?.isPrn == true
        if (restricted) PrnAccess.requireAccess()
        val base = captureCommentVideoInputs(
            entry,
            owner,
            auth,
            PrivateNotes.store(context, owner),
            VoiceNotes.store(context, owner),
            CloudLibrary::credentials,
        )
        // With a record, archived lineage is attached to the base snapshot; otherwise the base is
        // used as is.
        val snapshot = record?.let(base::withLineage) ?: base
        // Probe the local file for its exact duration, accepting only 1 ms .. 24 h.
        val localSourceDurationMs = entry.local?.let { local ->
            withContext(Dispatchers.IO) {
                val retriever = MediaMetadataRetriever()
                try {
                    retriever.setDataSource(local.file.absolutePath)
                    val duration = retriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                        ?.toLongOrNull()
                    // A missing, non-numeric or out-of-range value yields null, and the snapshot
                    // then keeps its own duration.
                    duration?.takeIf { it in 1L..86_400_000L }
                } catch (_: Exception) {
                    null
                } finally {
                    // Runs on both paths, so the retriever is released even when setDataSource
                    // throws.
                    retriever.release()
                }
            }
        }
        // The checks run after the blocking probe, so a change during metadata reading is caught
        // before returning.
        snapshot.checkCurrent()
        snapshot.checkSource()
        return if (localSourceDurationMs == null) {
            snapshot
        } else {
            // withExactDuration may return null, in which case the unrefined snapshot is kept.
            snapshot.withExactDuration(localSourceDurationMs) ?: snapshot
        }
    }

    suspend fun prepare(
        context: Context,
        snapshot: CommentVideoSnapshot,
        workDir: File,
        includeVoice: Boolean,
        includeText: Boolean,
        cancelled: () -> Boolean = { false },
        onProgress: (Float) -> Unit = {},
        trim: CommentVideoTrim = CommentVideoTrim(),
    ): PreparedCommentVideo {
        if (snapshot.isPrn) PrnAccess.requireAccess()
        // workDir must resolve strictly below noBackupFilesDir/comment-export-work. canonicalFile
        // collapses '..', so root/a/../../x is rejected, and root itself is refused too.
        // Path.startsWith compares whole name elements, so a sibling such as comment-export-work2
        // does not match.
        val root = File(context.noBackupFilesDir, "comment-export-work")
            .canonicalFile
        val requested = workDir.canonicalFile
        val directory = requested
        require(
            directory != root &&
                directory.toPath().startsWith(root.toPath()),
        ) { "Некорректное хранилище подготовки" }
        val voiceStore = VoiceNotes.store(context, snapshot.owner)
        return prepareCommentVideoInputs(
            snapshot = snapshot, workDir = directory,
            includeVoice = includeVoice, includeText = includeText,
            cancelled = cancelled, onProgress = onProgress,
            resolveVoice = { VoiceNotes.ensureAudio(voiceStore, it, snapshot.auth) },
            downloadSource = { source, target, progress ->
                val auth = snapshot.auth ?: throw IOException("Войдите в аккаунт сервера")
                downloadCommentVideoSource(
                    source, auth, target, snapshot::isCurrent, cancelled, progress,
                )
            },
            trim = trim,
        )
    }
}

/**
 * 16 GiB, i.e. 17,179,869,184 bytes; empty or larger server videos are refused both at capture and
 * at download.
 */
internal const val COMMENT_MAX_SOURCE_BYTES = 16L * 1024L * 1024L * 1024L
/**
 * 32 MiB (33,554,432 bytes) of free space required on top of each file's size before it is
 * written.
 */
private const val COMMENT_INPUT_RESERVE_BYTES = 32L * 1024L * 1024L

internal suspend fun captureCommentVideoInputs(
    entry: LibraryEntry,
    owner: PrivateNotesOwner,
    auth: CloudCredentials?,
    textStore: PrivateNotesStore,
    voiceStore: VoiceNotesStore,
    credentials: () -> CloudCredentials?
): CommentVideoSnapshot {
    // Aborts when the signed-in account changes while inputs are being captured.
    fun checkIdentity() {
        if (credentials() != auth) throw CancellationException("Comment export identity changed")
    }
    checkIdentity()
    // Both stores must belong to the requested owner, so notes of another account cannot enter the
    // export.
    require(textStore.owner == owner && voiceStore.owner == owner) {
        "Комментарии другого аккаунта"
    }
    // Guests need no credentials; otherwise the signed-in account must map to this same owner.
    require(owner.guest || (auth != null && PrivateNotes.owner(auth) == owner)) {
        "Войдите в выбранный аккаунт"
    }
    val local = entry.local
    require(local == null || !local.isAudio) { "Выберите видео" }
    val remote = entry.remote
    // A server-only entry must be an available video with a positive id on the credentials' own
    // server and owner, because it will be downloaded with them.
    if (local == null) {
        require(
            remote != null && remote.mediaType == "video" && remote.available && remote.id > 0
        ) { "Видео недоступно" }
        require(
            auth != null && remote.owner == auth.owner && remote.origin == auth.origin
        ) { "Видео другого сервера" }
        require(remote.size in 1..COMMENT_MAX_SOURCE_BYTES) { "Неподдерживаемый размер видео" }
    }
    val localMediaKey = local?.let { privateNotesMediaKey(it) }
    // The local key wins when both exist. requireNotNull cannot fail here, because a null local
    // already required a non-null remote.
    val mediaKey = localMediaKey ?: privateNotesMediaKey(requireNotNull(remote))
    // Only local sources get a stamp; server sources are verified by size and hash when
    // downloaded.
    val stamp = local?.let { CommentSourceStamp.capture(it.file) }
    // Identity is re-checked after each load, since the account may change while it runs.
    textStore.load(); checkIdentity()
    voiceStore.load(); checkIdentity()
    val textNotes = (textStore.state.value.notes).filter {
        !it.deleted && it.mediaKey == mediaKey
    }
    val voiceNotes = (voiceStore.state.value.notes).filter {
        !it.deleted && it.mediaKey == mediaKey
    }
    val snapshot = CommentVideoSnapshot(
        entry.title, mediaKey, owner, auth, local, remote, textNotes, voiceNotes,
        stamp, credentials
    )
    snapshot.checkCurrent()
    snapshot.checkSource()
    return snapshot
}

internal suspend fun prepareCommentVideoInputs(
    snapshot: CommentVideoSnapshot,
    workDir: File,
    includeVoice: Boolean,
    includeText: Boolean,
    cancelled: () -> Boolean,
    onProgress: (Float) -> Unit,
    resolveVoice: suspend (VoiceNote) -> File,
    downloadSource: suspend (ServerVideo, File, (Float) -> Unit) -> Unit,
    trim: CommentVideoTrim = CommentVideoTrim()
): PreparedCommentVideo = withContext(Dispatchers.IO) {
    // The caller's Job lets requireCurrent stop on coroutine cancellation as well as on the
    // cancelled callback and the snapshot checks.
    val activeJob = coroutineContext[Job]
    fun requireCurrent() {
        activeJob?.ensureActive()
        if (cancelled()) throw CancellationException("Comment export cancelled")
        snapshot.checkCurrent(); snapshot.checkSource()
    }
    requireCurrent()
    val sourceDuration = snapshot.sourceDurationMs
    // Notes outside the resolved range are dropped. Text notes without a position count as 0 ms,
    // so they survive only when the range starts at 0.
    val range = trim.resolve(sourceDuration)
    val capturedVoice = if (includeVoice) {
        snapshot.voiceNotes.filter { it.positionMs in range }
    } else emptyList()
    val capturedText = if (includeText) {
        snapshot.textNotes.filter { (it.positionMs ?: 0L) in range }
    } else emptyList()
    // The export must change something: either at least one note, or a range narrower than the
    // video. With a 60,000 ms source and no notes, range 0..60,000 fails and 5,000..60,000 passes.
    require(capturedVoice.isNotEmpty() || capturedText.isNotEmpty() ||
        range.startMs > 0 || range.endMs < sourceDuration) {
        "Выберите фрагмент или комментарии"
    }
    val root = File(workDir, "inputs")
    // An existing inputs folder is treated as a preparation already in progress, and it is refused
    // rather than shared.
    check(!root.exists()) { "Подготовка уже выполняется" }
    check(root.mkdirs()) { "Не удалось подготовить файлы" }
    // The prepared files are kept only once the result has been handed over.
    var ownershipTransferred = false
    try {
        val local = snapshot.localSourceFile
        // A local file is used in place; only a server video is written into the staging folder.
        val source = if (local != null) local else {
            val remote = requireNotNull(snapshot.remote)
            val target = File(root, "source.mp4")
            downloadSource(remote, target) { progress ->
                requireCurrent()
                // The download fills 0..0.7 of the overall progress, so a half-finished download
                // reports 0.35.
                onProgress(progress.coerceIn(0f, 1f) * 0.7f)
            }
            requireCurrent()
            // Size and the optional SHA-256 are checked here too, so any downloadSource passed in
            // must leave a file matching the server's record.
            require(target.isFile && target.length() == remote.size) {
                "Файл на сервере изменился"
            }
            if (remote.sha256.isNotEmpty()) {
                val expected = remote.sha256
                // A stored hash that is not 64 hex characters fails rather than being skipped; the
                // comparison ignores case.
                require(expected.matches(Regex("[a-fA-F0-9]{64}")) &&
                    commentSourceDigest(target, ::requireCurrent)
                        .equals(expected, true)) {
                    "Не совпала контрольная сумма видео"
                }
            }
            target
        }
        requireCurrent()
        val voice = mutableListOf<ExportVoiceClip>()
        capturedVoice.forEachIndexed { index, note ->
            requireCurrent(); require(UUID.fromString(note.id).toString() == note.id)
            val source = resolveVoice(note); requireCurrent(); require(validVoiceFile(source, note)) {
                "Голосовой комментарий повреждён"
            }
            val copy = File(root, "voice-$index-${note.id}.m4a")
            copyCommentVoice(source, copy, note, ::requireCurrent)
            // Voice copying fills 0.7..1.0; with 4 clips, the first reports 1/4 * 0.3 + 0.7 =
            // 0.775.
            onProgress((index + 1f) / capturedVoice.size * 0.3f + 0.7f)
            voice += ExportVoiceClip(
                note.id, note.positionMs, note.createdAt, copy, note.durationMs
            )
        }
        requireCurrent()
        val input = CommentVideoInput(
            source, voice,
            capturedText.map {
                ExportTextComment(it.id, it.positionMs, it.createdAt, it.text)
            }, trim
        )
        onProgress(1f)
        val result = PreparedCommentVideo(
            input,
            snapshot, CommentSourceStamp.capture(source)
        )
        // Ownership is marked only after the final check passes, so a stale result still has its
        // folder removed.
        result.checkCurrent(); ownershipTransferred = true
        result
    } finally { if (!ownershipTransferred) root.deleteRecursively() }
}

/**
 * Copies a clip through a .part file, bounded by the note's recorded size, validating it before
 * the rename.
 */
private fun copyCommentVoice(
    source: File,
    target: File,
    note: VoiceNote,
    requireCurrent: () -> Unit
) {
    require(!target.exists())
    val parent = target.parentFile!!
    // For example, a 1,000,000-byte clip needs 34,554,432 free bytes.
    require(parent.usableSpace >= note.size + COMMENT_INPUT_RESERVE_BYTES) {
        "Недостаточно места для комментариев"
    }
    val temp = File(target.parentFile, target.name + ".part")
    try {
        var copied = 0L
        source.inputStream().use { input ->
            temp.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    requireCurrent()
                    val read = input.read(buffer); if (read < 0) break
                    copied += read
                    // A source longer than the recorded size stops the copy at once instead of
                    // copying a file that grew.
                    require(copied <= note.size) { "Голосовой комментарий изменился" }
                    output.write(buffer, 0, read)
                }
                requireCurrent(); require(copied == note.size) { "Голосовой комментарий изменился" }
                // Data is flushed to disk before validation and rename.
                output.fd.sync()
            }
        }
        require(validVoiceFile(temp, note)) { "Голосовой комментарий повреждён" }
        requireCurrent()
        // The final name appears only for a complete, validated file; the finally then removes a
        // leftover .part, if any.
        check(temp.renameTo(target)) { "Не удалось подготовить комментарий" }
    } finally { temp.delete() }
}

/**
 * Hashes in 128 KiB chunks, calling guard before each read and once at the end, so long files can
 * be interrupted.
 */
internal fun commentSourceDigest(file: File, guard: () -> Unit): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
        val buffer = ByteArray(128 * 1024)
        while (true) {
            guard()
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
    }
    guard()
    // Each byte is masked to 0..255 and printed as two lower-case hex digits (byte -3 becomes
    // "fd"), giving 64 characters.
    return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
}

/**
 * Streams the server video into target through a .part file, with a watcher coroutine that drops
 * the connection on cancellation.
 */
internal suspend fun downloadCommentVideoSource(
    video: ServerVideo,
    auth: CloudCredentials,
    target: File,
    isCurrent: () -> Boolean,
    cancelled: () -> Boolean,
    onProgress: (Float) -> Unit,
    open: (String, CloudCredentials) -> HttpsURLConnection = { path, credential ->
        ServerHttp.open(path, credential.token, credential.origin)
    }
) = withContext(Dispatchers.IO) {
    coroutineScope {
        val activeJob = coroutineContext[Job]
        fun requireCurrent() {
            activeJob?.ensureActive()
            if (cancelled() || !isCurrent()) throw CancellationException("Comment export cancelled")
        }

        requireCurrent()
        // Restricted videos need access here even when capture has already checked it.
        if (PrnAccess.isRestricted(video)) PrnAccess.requireAccess()
        require(video.available && video.mediaType == "video" && video.id > 0 &&
            video.owner == auth.owner && video.origin == auth.origin &&
            video.size in 1..COMMENT_MAX_SOURCE_BYTES)
        // The target's directory must already exist, and the target itself must be absent.
        require(target.parentFile?.isDirectory == true && !target.exists())
        target.parentFile!!.let { directory ->
            require(directory.usableSpace >= video.size + COMMENT_INPUT_RESERVE_BYTES) {
                "Недостаточно места для видео"
            }
        }
        val connection = open(
            "/api/mobile/videos/${video.id}/content?download=1", auth
        )
        // Drops the connection once the export is cancelled or no longer current,
        // so a blocked read fails instead of waiting for the timeout.
        val disconnector = launch(Dispatchers.IO, CoroutineStart.UNDISPATCHED) {
            try {
                // Polls every 100 ms; returning and being cancelled both reach the finally that
                // disconnects.
                while (isActive) {
                    if (cancelled() || !isCurrent()) return@launch
                    delay(100L)
                }
            } finally { connection.disconnect() }
        }

        val temp = File(target.parentFile, target.name + ".part")
        try {
            // Redirects are not followed, and caching and compression are off, so the received
            // bytes are the raw file whose length and hash can be checked.
            connection.instanceFollowRedirects = false; connection.useCaches = false
            connection.connectTimeout = 15_000; connection.readTimeout = 30_000
            connection.setRequestProperty("Accept-Encoding", "identity")
            requireCurrent(); val status = connection.responseCode
            when (status) {
                HttpURLConnection.HTTP_OK -> Unit
                HttpURLConnection.HTTP_UNAUTHORIZED ->
                    throw IOException("Войдите в аккаунт сервера заново")
                HttpURLConnection.HTTP_NOT_FOUND ->
                    throw IOException("Видео недоступно на сервере")
                else -> throw IOException("Не удалось скачать видео")
            }
            requireCurrent()
            val encoding = connection.getHeaderField("Content-Encoding")
            require(encoding == null || encoding.equals("identity", true)) {
                "Неподдерживаемый ответ сервера"
            }
            // Without a Content-Length header this is -1, which never equals a size of at least 1,
            // so such responses are rejected.
            val declared = connection.contentLengthLong
            require(declared == video.size) {
                "Видео на сервере изменилось. Обновите библиотеку"
            }
            connection.inputStream.use { input ->
                temp.outputStream().use { output ->
                    val buffer = ByteArray(128 * 1024)
                    var total = 0L
                    while (true) {
                        requireCurrent()
                        val read = input.read(buffer); if (read < 0) break
                        total += read
                        require(total <= video.size) { "Видео на сервере изменилось" }
                        output.write(buffer, 0, read)
                        // The check above keeps total / size within 0..1; the caller scales it.
                        onProgress((total.toDouble() / video.size).toFloat())
                    }
                    requireCurrent()
                    require(total == video.size) {
                        "Скачивание прервалось. Повторите создание"
                    }
                    output.fd.sync()
                }
            }
            if (video.sha256.isNotEmpty()) {
                val expected = video.sha256
                require(expected.matches(Regex("[a-fA-F0-9]{64}")) &&
                    commentSourceDigest(temp, ::requireCurrent)
                        .equals(expected, true)) {
                    "Не совпала контрольная сумма видео"
                }
            }
            requireCurrent(); check(temp.renameTo(target)) { "Не удалось сохранить видео" }
        } catch (e: Exception) {
            // A failure caused by the watcher's disconnect is reported as cancellation.
            requireCurrent()
            throw e
        } finally {
            // Cancelling the watcher also ends in a disconnect. Deleting temp does nothing after a
            // successful rename.
            disconnector.cancel(); temp.delete(); connection.disconnect()
        }
    }
}
