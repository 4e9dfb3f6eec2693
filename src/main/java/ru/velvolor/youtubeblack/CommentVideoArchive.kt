/*
 * Binds comment-export video records and files to the signed-in cloud account. Every read, store
 * and update checks that the record matches the current owner ("guest" when signed out) and that
 * the credentials did not change during the operation. File work goes to CommentVideoArchiveFiles,
 * built from the app's files, cache and no-backup directories. The store and update methods pass
 * their account check to that layer as a callback. Reads return null on any failure.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import java.io.File

/**
 * Invalid ids throw IllegalArgumentException; a valid "abc" becomes "commented_abc".
 */
fun commentVideoArchiveId(exportId: String): String {
    require(CommentExportFiles.validId(exportId)) { "Некорректный идентификатор видео" }
    return "commented_$exportId"
}

internal object CommentVideoArchive {
    fun libraryId(exportId: String): String = commentVideoArchiveId(exportId)

    fun exportFile(context: Context, exportId: String) =
        files(context).exportFile(exportId)

    fun store(
        context: Context,
        record: CommentExportRecord,
        source: File,
        consumeSource: Boolean = false,
        guard: () -> Unit
    ): File {
        // Captured once so every later check compares against the account present at the start.
        val credentials = CloudLibrary.credentials()
        // Runs the guard and fails if the signed-in account changed since the store began.
        fun current() {
            guard()
            check(CloudLibrary.credentials() == credentials && matches(record, credentials)) {
                "Аккаунт изменился. Откройте видео заново"
            }
        }
        // Runs before any file work, so a mismatched record fails without writing.
        current()
        return files(context).store(record, source, consumeSource, ::current)
    }

    fun readRecord(context: Context, exportId: String): CommentExportRecord? = runCatching {
        val credentials = CloudLibrary.credentials()
        // Credentials are read again after the file read, so an account switch meanwhile yields
        // null.
        files(context).readRecord(exportId)?.takeIf { matches(it, credentials) }
            ?.takeIf { CloudLibrary.credentials() == credentials }
    }.getOrNull()

    fun fromLocal(context: Context, video: LocalVideo): CommentExportRecord? = runCatching {
        val exportId = video.commentExportId.takeIf(String::isNotEmpty)
            ?: return@runCatching null
        // The video must point at exactly this archive's id and canonical file; otherwise require
        // throws and runCatching returns null.
        require(
            video.id == libraryId(exportId) &&
                video.file.canonicalFile == exportFile(context, exportId).canonicalFile
        )
        readRecord(context, exportId)?.takeIf { it.contextOwner == video.commentContextOwner }
    }.getOrNull()

    fun update(context: Context, record: CommentExportRecord) {
        val credentials = CloudLibrary.credentials()
        check(matches(record, credentials)) { "Аккаунт изменился. Откройте видео заново" }
        files(context).update(record) {
            check(
                CloudLibrary.credentials() == credentials && matches(record, credentials)
            ) { "Аккаунт изменился. Откройте видео заново" }
        }
    }

    fun clearRemote(context: Context, owner: String, exportId: String): Boolean {
        // Returns false without writing when the record is missing or unreadable, belongs to
        // another account or has another context owner.
        val current = readRecord(context, exportId)?.takeIf { it.contextOwner == owner } ?: return false
        // Resets the remote upload state of the record.
        update(
            context,
            current.copy(
                uploadPending = false,
                remoteId = 0L,
                serverUrl = ""
            )
        )
        return true
    }

    fun remove(context: Context, exportId: String) = files(context).remove(exportId)

    fun cleanupStaging(context: Context) = files(context).cleanupStaging()

    internal fun files(context: Context): CommentVideoArchiveFiles =
        CommentVideoArchiveFiles(
            context.filesDir,
            context.cacheDir,
            context.noBackupFilesDir
        )

    /**
     * When signed out, the record is matched against owner "guest" with a null key.
     */
    internal fun matches(
        record: CommentExportRecord,
        auth: CloudCredentials?
    ) = record.matches(
        auth?.owner ?: "guest",
        auth?.let { PrivateNotes.owner(it).key }
    )
}
