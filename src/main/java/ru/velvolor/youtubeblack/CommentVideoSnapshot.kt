/*
 * Holds an immutable snapshot of one video and its private text and voice notes for comment
 * export. The constructor defaults derive the restriction flag, source URL and id, parent id and
 * duration from the local or remote record. It keeps the credentials seen at capture and a stamp
 * of the source file, so callers can recheck both before continuing. The two copy methods pass
 * every derived value explicitly, so nothing is recomputed.
 */
package ru.velvolor.youtubeblack

import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * sourceUrl takes a non-blank local URL, else the remote link, and is blank when normalize yields
 * null; sourceId falls back from the normalized storage id to the local id to an empty string; a
 * negative remote id becomes 0.
 */
class CommentVideoSnapshot internal constructor(
    val title: String,
    val mediaKey: String,
    val owner: PrivateNotesOwner,
    internal val auth: CloudCredentials?,
    internal val local: LocalVideo?,
    internal val remote: ServerVideo?,
    internal val textNotes: List<PrivateNote>,
    internal val voiceNotes: List<VoiceNote>,
    private val originalSource: CommentSourceStamp?,
    private val credentials: () -> CloudCredentials?,
    private val exactDurationMs: Long? = null,
    val isPrn: Boolean =
        (local != null && PrnAccess.isRestricted(local)) ||
            (remote != null && PrnAccess.isRestricted(remote)),
    val sourceUrl: String =
        DownloadLink.normalize(local?.sourceUrl?.takeIf { it.isNotBlank() } ?: remote?.link.orEmpty())
            ?.url.orEmpty(),
    val sourceId: String =
        DownloadLink.normalize(sourceUrl)?.storageId ?: local?.id ?: "",
    val parentRemoteId: Long = remote?.id?.coerceAtLeast(0) ?: 0
) {
    val voiceCount: Int get() = voiceNotes.size
    val textCount: Int get() = textNotes.size
    // Summed over every voice note on each read.
    val voiceDurationMs: Long get() = voiceNotes.sumOf { it.durationMs }
    // A value set through withExactDuration overrides the estimate; otherwise, for example, local
    // duration 90 gives 90000 ms, and a missing or negative one gives 0 even when a remote record
    // exists.
    val sourceDurationMs: Long = exactDurationMs ?: when {
        // Local duration is in seconds; values that would overflow when converted to ms are ignored
        local != null -> local.duration
            ?.takeIf { it in 0..(Long.MAX_VALUE / 1000L) }
            ?.times(1000L) ?: 0L
        remote != null -> remote.durationMs
        else -> 0L
    }
    // The file stamp's size wins over the remote size, else 0.
    val sourceSizeBytes: Long get() = originalSource?.size ?: remote?.size ?: 0L
    val requiresSourceDownload: Boolean get() = local == null
    internal val localSourceFile: File?
        get() = originalSource?.file

    // The live credentials are compared by equals with those captured at construction; if the
    // lambda throws, the snapshot counts as stale.
    fun isCurrent(): Boolean =
        runCatching { credentials() == auth }.getOrDefault(false)

    // With no file stamp there is nothing to compare, so it counts as unchanged.
    fun sourceUnchanged(): Boolean =
        originalSource?.unchanged() ?: true

    fun checkCurrent() {
        if (!isCurrent()) {
            // A CancellationException is thrown, which coroutine code treats as cancellation
            // rather than failure.
            throw CancellationException("Comment export identity changed")
        }
    }

    internal fun checkSource() {
        if (!sourceUnchanged()) {
            throw IOException("Видео изменилось. Повторите создание")
        }
    }

    // The derived fields are passed as they are, so only the duration differs from this snapshot.
    internal fun withExactDuration(value: Long): CommentVideoSnapshot =
        CommentVideoSnapshot(
            title = title,
            mediaKey = mediaKey,
            owner = owner,
            auth = auth,
            local = local,
            remote = remote,
            textNotes = textNotes,
            voiceNotes = voiceNotes,
            originalSource = originalSource,
            credentials = credentials,
            exactDurationMs = value,
            isPrn = isPrn,
            sourceUrl = sourceUrl,
            sourceId = sourceId,
            parentRemoteId = parentRemoteId
        )

    // The record's source URL and id win, as they name the source the archived video was made from;
    // the parent id fills only a blank; isPrn is OR-ed, so a restricted video stays restricted.
    internal fun withLineage(record: CommentExportRecord): CommentVideoSnapshot =
        CommentVideoSnapshot(
            title = title,
            mediaKey = mediaKey,
            owner = owner,
            auth = auth,
            local = local,
            remote = remote,
            textNotes = textNotes,
            voiceNotes = voiceNotes,
            originalSource = originalSource,
            credentials = credentials,
            exactDurationMs = exactDurationMs,
            isPrn = isPrn || record.isPrn,
            sourceUrl = record.sourceUrl.ifBlank { sourceUrl },
            sourceId = record.sourceId.ifBlank { sourceId },
            parentRemoteId = parentRemoteId.takeIf { it > 0L } ?: record.parentRemoteId
        )

    override fun toString(): String {
        // Only the two counts appear, keeping title, keys and note contents out of the text.
        return "CommentVideoSnapshot(voiceCount=$voiceCount, textCount=$textCount, private=true)"
    }
}
