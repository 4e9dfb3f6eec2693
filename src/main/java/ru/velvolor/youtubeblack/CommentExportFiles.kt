/*
 * Persists the state of a comment export as JSON in two AtomicFiles under privateRoot, one for
 * finished exports and one for an interrupted export, and locates the rendered video in the cache
 * or library root. write serializes a record and read parses it back, enforcing the same limits
 * plus timeline checks, and returns null on any failure. archivedIds is shared by result, write
 * and read: once an id is seen archived, result keeps pointing to the library copy. pruneCache
 * deletes per-export cache directories after a day without activity.
 */
package ru.velvolor.youtubeblack

import android.util.AtomicFile

import java.io.File
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import org.json.JSONArray
import org.json.JSONObject

internal class CommentExportFiles(private val privateRoot: File, val cacheRoot: File, private val libraryRoot: File? = null) {
    /**
     * Each file holds at most one record; a new write replaces the previous one.
     */
    private val ready = AtomicFile(File(privateRoot, "ready.json")); private val interrupted = AtomicFile(File(privateRoot, "active.json"))
    /**
     * Entries are never removed, so result keeps returning the library path for an id even if that
     * file later disappears.
     */
    private val archivedIds = ConcurrentHashMap.newKeySet<String>()
    // Prefers the archived copy in the library once it has been seen there, else the cache copy.
    fun result(id: String): File {
        // validId admits only canonical UUID strings, so an id can't form path segments such as
        // "..".
        require(validId(id)); val archive = libraryRoot?.let { File(it, "commented_$id/video.mp4") }
        if (archive?.isFile == true) archivedIds += id
        return archive?.takeIf { id in archivedIds } ?: File(cacheRoot, "$id/commented.mp4")
    }

    fun write(record: CommentExportRecord, complete: Boolean) {
        // Same limits read enforces, so a written record can be read back.
        require(validId(record.id) && record.title.length <= 240 && record.contextOwner.length <= 512 && record.notesOwner.length <= 512)
        if (complete) require(record.durationMs > 0L && record.size > 0L)
        // check throws IllegalStateException if the directory can't be created.
        if (!privateRoot.isDirectory) check(privateRoot.mkdirs())
        val root = JSONObject().put("schema", 1).put("id", record.id).put("title", record.title)
            .put("context_owner", record.contextOwner).put("notes_owner", record.notesOwner).put("duration_ms", record.durationMs)
            .put("size", record.size).put("error", record.error.take(200)).put("width", record.width).put("height", record.height)
            .put("upload_pending", record.uploadPending).put("remote_id", record.remoteId)
            .put("server_url", record.serverUrl)
            .putCommentVideoLineage(record.isPrn, record.sourceUrl, record.sourceId, record.parentRemoteId)
            .put("archived", complete && libraryRoot != null && result(record.id) == File(libraryRoot, "commented_${record.id}/video.mp4"))
        // Kinds are stored by enum name and restored with valueOf, so renaming a constant makes
        // older files read as null.
        val spans = JSONArray(); record.timeline.forEach { spans.put(JSONObject().put("start", it.startMs).put("end", it.endMs).put("kind", it.kind.name)) }
        root.put("timeline", spans)
        val file = if (complete) ready else interrupted; val output = file.startWrite()
        // failWrite discards the partial output and the error is rethrown to the caller.
        try { output.write(root.toString().toByteArray(Charsets.UTF_8)); file.finishWrite(output) } catch (error: Exception) { file.failWrite(output); throw error }
    }

    /**
     * runCatching turns any parse or validation error into null.
     */
    fun read(complete: Boolean): CommentExportRecord? = runCatching {
        val file = if (complete) ready else interrupted
        // AtomicFile may hold only its ".bak" backup after an interrupted write.
        if (!file.baseFile.exists() && !File(file.baseFile.path + ".bak").exists()) return null
        // Reading one byte past 64 KiB detects a file that exceeds the limit even if it grew after
        // the length check.
        require(file.baseFile.length() <= 64L * 1024); val root = file.openRead().use { val bytes = it.readNBytes(64 * 1024 + 1); require(bytes.size <= 64 * 1024); JSONObject(String(bytes, Charsets.UTF_8)) }
        require(root.getInt("schema") == 1); if (root.optBoolean("archived") && libraryRoot != null) archivedIds += root.getString("id")
        val lineage = commentVideoLineage(root); val record = CommentExportRecord(root.getString("id"), root.getString("title"), root.getString("context_owner"), root.getString("notes_owner"), root.getLong("duration_ms"), root.getLong("size"), root.optString("error"), root.optInt("width"), root.optInt("height"), buildList {
            val spans = root.optJSONArray("timeline") ?: JSONArray(); require(spans.length() <= 400)
            // Each span needs 0 <= start < end <= duration: with duration 2000, start 0 to end
            // 1500 passes, while 1500 to 1500 fails.
            repeat(spans.length()) { add(spans.getJSONObject(it).run { require(getLong("start") in 0L until getLong("end") && getLong("end") <= root.getLong("duration_ms"))
                CommentVideoTimelineSpan(getLong("start"), getLong("end"), CommentVideoMarkerKind.valueOf(getString("kind"))) }) }
        }, root.optBoolean("upload_pending"), root.optLong("remote_id"), root.optString("server_url"), lineage.isPrn, lineage.sourceUrl, lineage.sourceId, lineage.parentRemoteId)
        require(validId(record.id) && record.title.length <= 240 && record.contextOwner.length <= 512 && record.notesOwner.length <= 512)
        // A finished record whose video is missing or a different size reads as null.
        if (complete) { require(record.durationMs > 0L && record.size > 0L && usable(record)) }; record
    }.getOrNull()

    // The result must be a regular, non-symlinked file inside the cache or library root with the recorded size.
    fun usable(record: CommentExportRecord): Boolean = runCatching {
        // Paths are compared in canonical form, so roots reached through symlinks still match.
        val result = result(record.id); val private = File(cacheRoot.canonicalFile, "${record.id}/commented.mp4")
        val archive = libraryRoot?.canonicalFile?.let { File(it, "commented_${record.id}/video.mp4") }
        !Files.isSymbolicLink(result.toPath()) && !Files.isSymbolicLink(result.parentFile!!.toPath()) &&
            (result.canonicalFile == private || archive != null && result.canonicalFile == archive) && result.isFile && result.length() == record.size
    }.getOrDefault(false)
    fun clear(complete: Boolean) { (if (complete) ready else interrupted).delete() }

    /**
     * An unreadable file counts as no match and is left in place.
     */
    fun clearIf(id: String, complete: Boolean) { if (read(complete)?.id == id) clear(complete) }

    /**
     * keep protects the directory currently in use.
     */
    fun pruneCache(keep: String? = null, now: Long = System.currentTimeMillis()) {
        val canonicalRoot = cacheRoot.canonicalFile
        canonicalRoot.listFiles()?.forEach { dir ->
            if (dir.name == keep || !validId(dir.name) || !dir.isDirectory || dir.canonicalFile.parentFile != canonicalRoot) return@forEach
            val finished = dir.lastModified(); val newest = dir.listFiles()?.maxOfOrNull { it.lastModified() } ?: 0L
            // Activity is the newest mtime of the directory and its direct children; 0 means
            // unknown and is never pruned. At 25 hours idle the directory is deleted, at 23 it
            // stays.
            val activity = maxOf(finished, newest); if (activity > 0L && now - activity >= RETAIN_MS) dir.deleteRecursively()
        }
    }

    companion object {
        const val RETAIN_MS = 24L * 60 * 60 * 1000
        /**
         * The round trip rejects uppercase or shortened forms, because UUID.toString always emits
         * lowercase, fully padded text.
         */
        fun validId(id: String): Boolean = runCatching { UUID.fromString(id).toString() == id }.getOrDefault(false)
    }
}
