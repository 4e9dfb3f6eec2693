/*
 * Keeps a flow-published list of videos stored as subfolders of filesDir/library, each with
 * video.info.json and one media file. init must run first. refresh rescans on the calling thread,
 * turns each folder into a LocalVideo or skips it, and publishes the list newest first unless a
 * later scan has started. Comment-archive and owner-bound entries appear only after
 * observePrivateArchives, and only for the owner in CloudLibrary.credentials(); each account
 * change rescans. commit moves a staged folder in, and delete removes one while holding
 * transferBusy.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import java.io.File
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.io.deleteRecursively
import kotlin.io.readText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * Allowed suffixes after the "audio." prefix in media_file; mediaName rejects anything else.
 */
internal val localAudioExtensions = setOf(
    "m4a", "mp3", "ogg", "opus", "webm", "flac", "wav", "bin",
)

/**
 * Allowed suffixes after the "video." prefix in media_file.
 */
internal val localVideoExtensions = setOf("mp4", "mkv", "webm")

object VideoLibrary {
    // Assigned before root in init, so the isInitialized check on root in refresh also covers this
    // field.
    private lateinit var context: Context
    private lateinit var root: File
    // SupervisorJob keeps one failed launched refresh from cancelling the others.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Each refresh takes the next number, and only the scan holding the latest number may publish.
    // For example, if scan A gets 5 and scan B gets 6, A returns once it reaches the lock.
    private val refreshGeneration = AtomicLong()
    // Only read and written inside the synchronized observePrivateArchives.
    private var observingArchives = false

    // Volatile because refresh reads it on IO threads without the lock.
    @Volatile
    private var archivesReady = false

    /** Открывает доступ к архивам и обновляет библиотеку при каждой смене аккаунта. */
    @Synchronized
    fun observePrivateArchives(context: Context) {
        // Only the first call subscribes; later calls return at once.
        if (observingArchives) return
        observingArchives = true
        archivesReady = true
        scope.launch { Account.changes.collect { refresh() } }
    }

    private val entries = MutableStateFlow<List<LocalVideo>>(emptyList())
    val videos: StateFlow<List<LocalVideo>> = entries.asStateFlow()
    val download = MutableStateFlow(DownloadState())
    val transferBusy = AtomicBoolean(false)

    fun init(context: Context) {
        // The application context keeps this singleton from holding an activity.
        this.context = context.applicationContext
        root = File(context.filesDir, "library").apply { mkdirs() }
        // The first scan runs synchronously on the thread that calls init.
        refresh()
    }

    fun refresh() {
        // До init() обновлять нечего.
        if (!::root.isInitialized) return
        val generation = refreshGeneration.incrementAndGet()
        // Read once so the whole scan uses one value even if observePrivateArchives runs
        // meanwhile.
        val archivesReady = this.archivesReady
        // Read before the scan so it can be compared with the credentials once the scan is done.
        val observedCredentials = if (archivesReady) CloudLibrary.credentials() else null
        val commentFiles = CommentVideoArchive.files(context)
        // Symbolic links are skipped, and any folder whose entry throws (missing JSON, failed
        // require) is silently left out.
        val next = root.listFiles().orEmpty()
            .filter { it.isDirectory && !Files.isSymbolicLink(it.toPath()) }
            .mapNotNull { runCatching { entry(commentFiles, it, observedCredentials, archivesReady) }.getOrNull() }
            .sortedByDescending { it.added }
        synchronized(this) {
            if (refreshGeneration.get() != generation) return // Более новый снимок уже публикуется.
            // If the account changed during the scan, only entries not bound to an owner are
            // published, and a fresh scan is queued to build the full list.
            if (archivesReady && CloudLibrary.credentials() != observedCredentials) {
                entries.value = next.filterNot { it.isDerived || it.isPrn || it.commentExportId.isNotBlank() }
                scope.launch { refresh() }
            } else {
                entries.value = next
            }
        }
    }

    private fun entry(
        commentFiles: CommentVideoArchiveFiles,
        directory: File,
        observedCredentials: CloudCredentials?,
        archivesReady: Boolean,
    ): LocalVideo? {
        // Folders with the commented_ prefix that are not valid media ids are read through the
        // comment archive files, as "guest" when there are no credentials.
        if (directory.name.startsWith("commented_") && !TorrentProtocol.validMediaId(directory.name)) {
            // Папка архива комментариев: запись читается из самого архива.
            if (!archivesReady) return null
            return commentFiles.readLocalVideo(
                directory.name.removePrefix("commented_"),
                observedCredentials?.owner ?: "guest",
                observedCredentials?.let { PrivateNotes.owner(it).key },
            )
        }
        val meta = JSONObject(File(directory, "video.info.json").readText())
        if (meta.has("comment_export_id")) {
            if (!archivesReady) return null
            val exportId = meta.optString("comment_export_id")
            // A folder whose name does not match its export id throws and is dropped.
            require(directory.name == CommentVideoArchive.libraryId(exportId))
            return commentFiles.readLocalVideo(
                exportId,
                observedCredentials?.owner ?: "guest",
                observedCredentials?.let { PrivateNotes.owner(it).key },
            )
        }
        // A webpage_url that commentVideoDerivedId recognises marks a derived entry.
        val derivedFromSource = commentVideoDerivedId(meta.optString("webpage_url")) != null
        // Derived-looking entries whose URL is not recognised are hidden.
        if (!derivedFromSource && (
                meta.optString("webpage_url").startsWith("urn:youtubeblack:derived:") ||
                    meta.optString("kind") == "commented_video"
                )
        ) return null
        // server_scope wins, then server_uid, else an empty owner.
        val contextOwner = meta.optString("server_scope", meta.optString("server_uid"))
        val encryptedPermission = meta.optBoolean("restricted_media")
        val strictPermission = encryptedPermission ||
            PrnAccess.isRestrictedSource(meta.optString("source")) ||
            PrnAccess.isRestrictedId(directory.name) ||
            PrnAccess.isRestrictedUrl(meta.optString("webpage_url"))
        if (derivedFromSource) {
            // Производная запись видна только активному владельцу серверной области.
            if (!archivesReady) return null
            // A derived entry is dropped unless its owner is valid and equals the current
            // credentials owner.
            if (observedCredentials == null || !ServerAddress.validOwner(contextOwner) ||
                contextOwner != observedCredentials.owner
            ) return null
        }
        // A restricted entry with a valid owner needs a matching signed-in owner. A restricted
        // entry without a valid owner still passes but is flagged isPrn.
        if (strictPermission && ServerAddress.validOwner(contextOwner)) {
            if (!archivesReady) return null
            if (observedCredentials?.owner != contextOwner) return null
        }
        val media = File(directory, mediaName(meta))
        // An empty or missing media file drops the folder.
        require(media.isFile && media.length() > 0)
        // isCommented falls back to a timeline check whose length is duration_ms or, without it,
        // duration times 1000; for example, duration 90 gives 90000.
        return LocalVideo(
            id = directory.name,
            title = meta.optString("title", "Видео"),
            author = meta.optString("uploader", ""),
            duration = meta.optLong("duration"),
            size = media.length(),
            file = media,
            added = directory.lastModified(),
            isAudio = meta.optString("media_type") == "audio",
            // Серверный ключ, если запись привязана к владельцу и server_id, иначе имя папки.
            subtitleKey = if (ServerAddress.validOwner(contextOwner) && meta.optLong("server_id") > 0)
                "server_${contextOwner}_${meta.getLong("server_id")}" else directory.name,
            isCommented = meta.optBoolean("contains_comments") ||
                commentVideoReadTimeline(
                    meta.optJSONArray("comment_timeline"),
                    meta.optLong("duration_ms", meta.optLong("duration") * 1000L),
                ).isNotEmpty(),
            commentContextOwner = if (derivedFromSource) contextOwner else "",
            isDerived = derivedFromSource,
            sourceUrl = meta.optString("webpage_url"),
            isPrn = strictPermission,
        )
    }

    // The name must be the prefix for media_type plus an allowed suffix. The default is audio.m4a
    // or video.mp4 when media_file is absent, so media_type audio with "video.mp4" fails.
    private fun mediaName(metadata: JSONObject): String {
        val audio = metadata.optString("media_type") == "audio"
        val prefix = if (audio) "audio." else "video."
        val value = metadata.optString("media_file", if (audio) "audio.m4a" else "video.mp4")
        val extensions = if (audio) localAudioExtensions else localVideoExtensions
        require(value.startsWith(prefix) && value.removePrefix(prefix) in extensions)
        return value
    }

    // Applies the same metadata and media checks as a scan before moving the staged folder in
    // under id.
    fun commit(staging: File, id: String): File {
        val metadata = JSONObject(File(staging, "video.info.json").readText())
        val media = File(staging, mediaName(metadata))
        require(media.isFile && media.length() > 0)
        val target = File(root, id)
        require(!target.exists()) { "Это видео уже в библиотеке" }
        // renameTo returning false fails here and leaves the staged folder in place.
        check(staging.renameTo(target)) { "Не удалось сохранить видео" }
        refresh()
        return target
    }

    // Only checks that the folder exists, so a folder the scan would skip still counts.
    fun contains(id: String): Boolean = File(root, id).exists()

    fun delete(video: LocalVideo) {
        // A second delete, or any other holder of transferBusy, fails at once instead of waiting.
        check(transferBusy.compareAndSet(false, true))
        { "Дождитесь завершения передачи" }
        try {
            if (video.commentExportId.isNotBlank()) {
                // The result is discarded; a null means the archive no longer matches the current
                // account.
                CommentVideoArchive.fromLocal(context, video)
                    ?: error("Аккаунт изменился. Откройте видео заново")
                check(CommentVideoArchive.remove(context, video.commentExportId))
                { "Не удалось удалить файл" }
            } else {
                // Derived entries may be deleted only by the owner they were shown for.
                if (video.isDerived) check(
                    archivesReady && CloudLibrary.credentials()?.owner == video.commentContextOwner
                ) { "Аккаунт изменился. Откройте видео заново" }
                // Removes the whole folder holding the media, including its metadata.
                check(video.file.parentFile!!.deleteRecursively())
                { "Не удалось удалить файл" }
            }
            // Убираем ожидающие выгрузки этой локальной записи.
            PendingServerTransfers.entries.value.filter {
                // Only transfers with no remote that point at this local id are removed.
                it.remote == null && it.localId == video.id
            }.forEach { PendingServerTransfers.remove(it.owner, it.key) }
            refresh()
        } finally {
            transferBusy.set(false)
            ServerTransferQueue.advance()
            DownloadService.kick(context)
        }
    }
}
