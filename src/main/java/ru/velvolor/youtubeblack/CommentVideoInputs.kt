package ru.velvolor.youtubeblack

import android.content.Context
import android.media.MediaMetadataRetriever
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object CommentVideoInputs {
    suspend fun capture(
        context: Context,
        entry: LibraryEntry,
        owner: PrivateNotesOwner,
    ): CommentVideoSnapshot {
        val auth = CloudLibrary.credentials()
        // An empty export id counts as no archived record.
        val record = entry.local?.commentExportId
            ?.takeIf { it.isNotEmpty() }
            ?.let { CommentVideoArchive.readRecord(context, it) }
        // The snapshot counts as restricted if the local entry, the remote entry or the archived
        // record is marked; access is required before any stores are read.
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
                    duration?.takeIf { it in 1L..86_400_000L }
                } catch (_: Exception) {
                    null
                } finally {
                    retriever.release()
                }
            }
        }
        snapshot.checkCurrent()
        snapshot.checkSource()
        return if (localSourceDurationMs == null) {
            snapshot
        } else {
            // withExactDuration may reject the value; the unchanged snapshot is kept then.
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
        // This is checked again here because a snapshot reaches this method separately from
        // capture.
        if (snapshot.isPrn) PrnAccess.requireAccess()
        // canonicalFile resolves ".." and symlinks, so the check below sees the real location. The
        // work dir must sit strictly inside this root, and the root itself is rejected.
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
