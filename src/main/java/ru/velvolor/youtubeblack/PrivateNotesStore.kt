/*
 * Keeps one owner's private notes in a JSON file written through AtomicFile, and exposes them as a
 * StateFlow snapshot. Every public operation takes the mutex, lazily loads the file, builds a new
 * note list and hands it to commit. commit publishes the list only after the write succeeds. Local
 * changes get dirty = true and a fresh revision from the shared generation counter. pending and
 * acknowledge send those changes out, while applyPage and conflict merge server notes through
 * mergeRemote. Server notes carry version and seq numbers, and the stored cursor tracks how far
 * the server pages have been applied.
 */
package ru.velvolor.youtubeblack

import android.util.AtomicFile
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/** Локальное хранилище заметок владельца: состояние обновляется только после успешной записи файла. */
class PrivateNotesStore(
    private val directory: File,
    val owner: PrivateNotesOwner,
    private val clock: () -> Long = System::currentTimeMillis,
    private val newId: () -> String = { UUID.randomUUID().toString() },
    private val maxBytes: Int = 32 * 1024 * 1024,
) {
    // The file name comes from a digest of the owner key, so each owner gets a separate file in
    // the directory.
    private val file = AtomicFile(File(directory, "${notesDigest(owner.key)}.json"))
    private val lock = Mutex()
    internal val syncLock = Mutex()
    private val current = MutableStateFlow(PrivateNotesSnapshot())
    val state: StateFlow<PrivateNotesSnapshot> = current.asStateFlow()
    internal val syncState = MutableStateFlow(PrivateNotesSyncState())
    // Maps each imported guest note id to the new local id it was given, so importing the same
    // guest note twice is skipped.
    private var importIds = emptyMap<String, String>()
    // Counter behind every revision value. Each change increments it, so a later change always has
    // a larger revision than an earlier one.
    private var generation = 0L

    /** При ошибке чтения состояние остаётся незагруженным с текстом ошибки, а исключение пробрасывается. */
    suspend fun load() = withContext(Dispatchers.IO) { lock.withLock { loadLocked() } }
    // Callers must hold lock. After one successful load this returns at once.
    private fun loadLocked() {
        if (current.value.loaded) return
        try {
            // The ".bak" file is checked too, because AtomicFile can still read a backup left
            // behind by an interrupted write when the base file is missing.
            if (!file.baseFile.exists() && !File("${file.baseFile.path}.bak").exists()) {
                current.value = PrivateNotesSnapshot(loaded = true); return
            }
            require(file.baseFile.length() <= maxBytes)
            val json = JSONObject(file.openRead().reader(Charsets.UTF_8).use { it.readText() })
            require(json.getString("owner") == owner.key && json.getInt("schema") == 1)
            val array = json.getJSONArray("notes"); require(array.length() <= 20_000)
            val notes = (0 until array.length()).map { parsePrivateNote(array.getJSONObject(it), true) }
            require(notes.map(PrivateNote::id).distinct().size == notes.size)
            // Raised to at least the highest stored revision. With saved generation 3 and a note
            // at revision 7, new revisions start at 8.
            generation = json.optLong("generation").coerceAtLeast(notes.maxOfOrNull(PrivateNote::revision) ?: 0L)
            (json.optJSONObject("imports") ?: JSONObject()).let { object_ ->
                importIds = object_.keys().asSequence().associateWith(object_::getString)
            }
            val cursor = json.getLong("cursor"); require(cursor >= 0)
            current.value = PrivateNotesSnapshot(true, notes, cursor, importIds.keys)
        } catch (error: Exception) {
            // This snapshot has loaded = false, so the next operation tries to read the file
            // again.
            current.value = PrivateNotesSnapshot(error = "Не удалось открыть комментарии")
            throw IOException("Не удалось открыть комментарии", error)
        }
    }

    // The file is written first, and fields and state change only afterwards. If validation, the
    // size limit or the write fails, the previous snapshot and importIds stay as they were.
    private fun commit(notes: List<PrivateNote>, cursor: Long = current.value.cursor, imports: Map<String, String> = importIds) {
        if (notes.size > 20_000) throw PrivateNotesStorageLimitException(); require(cursor >= 0); notes.forEach(::validatePrivateNote); directory.mkdirs()
        val body = JSONObject().put("schema", 1).put("owner", owner.key).put("cursor", cursor).put("generation", generation)
            .put("notes", JSONArray().also { notes.forEach { note -> it.put(note.json()) } }).put("imports", JSONObject(imports)).toString().toByteArray()
        if (body.size > maxBytes) throw PrivateNotesStorageLimitException()
        // failWrite discards the partial write and keeps the old file, then the error is rethrown.
        val stream = file.startWrite(); try { stream.write(body); file.finishWrite(stream) } catch (error: Exception) { file.failWrite(stream); throw error }
        importIds = imports; current.value = PrivateNotesSnapshot(true, notes, cursor, importIds.keys)
    }

    suspend fun add(mediaKey: String, text: String, positionMs: Long?) = withContext(Dispatchers.IO) {
        lock.withLock { loadLocked(); val now = clock().coerceAtLeast(0L); val note = PrivateNote(newId(), mediaKey, text.trim(), positionMs, now, now, revision = ++generation).also(::validatePrivateNote)
            commit(current.value.notes + note); note }
    }

    suspend fun edit(id: String, text: String, positionMs: Long?) = withContext(Dispatchers.IO) {
        // first throws if no note has this id, and check rejects edits to deleted notes.
        lock.withLock { loadLocked(); val old = current.value.notes.first { it.id == id }; check(!old.deleted)
            // Taking the larger time keeps updatedAt from going backwards when the clock is
            // behind.
            val updated = old.copy(text = text.trim(), positionMs = positionMs, updatedAt = maxOf(clock(), old.updatedAt), dirty = true, revision = ++generation).also(::validatePrivateNote)
            commit(current.value.notes.map { if (it.id == id) updated else it }) }
    }

    suspend fun delete(id: String) = withContext(Dispatchers.IO) {
        // Deletion keeps the note as a dirty tombstone so it can still be sent. An unknown or
        // already-deleted id leaves the notes unchanged, but they are still written.
        lock.withLock { loadLocked(); commit(current.value.notes.map { if (it.id != id || it.deleted) it else it.copy(updatedAt = maxOf(clock(), it.updatedAt), deleted = true, dirty = true, revision = ++generation) }) }
    }

    suspend fun importGuest(notes: List<PrivateNote>): Int = withContext(Dispatchers.IO) {
        lock.withLock {
            check(!owner.guest); loadLocked(); val ids = importIds.toMutableMap(); val fresh = notes.filterNot(PrivateNote::deleted).filterNot { it.id in ids }
            // Each copy gets a new id and version and seq reset to 0, so it is sent as a new note
            // of this owner.
            val copied = fresh.map { it.copy(id = newId().also { id -> ids[it.id] = id }, version = 0, seq = 0, dirty = true, revision = ++generation) }
            if (copied.isNotEmpty()) commit(current.value.notes + copied, imports = ids); copied.size
        }
    }

    suspend fun pending(): List<PrivateNote> { load(); return state.value.notes.filter(PrivateNote::dirty) }
    suspend fun acknowledge(sent: PrivateNote, remote: PrivateNote) {
        withContext(Dispatchers.IO) {
            lock.withLock { loadLocked(); require(sent.id == remote.id && sent.sameContent(remote))
                // If the note's revision still equals the sent one, it is replaced by the server
                // copy. Otherwise it was edited after sending, so it keeps its text and stays
                // dirty, taking only the server's version and seq.
                commit(current.value.notes.map { if (it.id != sent.id) it else if (it.revision == sent.revision) remote.copy(revision = it.revision, conflictCopy = it.conflictCopy) else it.copy(version = remote.version, seq = remote.seq) })
            }
        }
    }

    suspend fun conflict(sent: PrivateNote, remote: PrivateNote?) = withContext(Dispatchers.IO) {
        lock.withLock { loadLocked(); require(remote == null || remote.id == sent.id && remote.mediaKey == sent.mediaKey); val notes = current.value.notes.associateBy { it.id }.toMutableMap(); mergeRemote(notes, sent.id, remote, forced = true); commit(notes.values.toList()) }
    }

    suspend fun applyPage(notes: List<PrivateNote>, cursor: Long) = withContext(Dispatchers.IO) {
        // The cursor may only move forward, and the page may not contain a note past it.
        lock.withLock { loadLocked(); require(cursor >= current.value.cursor && notes.all { it.seq <= cursor })
            val merged = current.value.notes.associateBy { it.id }.toMutableMap(); notes.forEach { mergeRemote(merged, it.id, it, forced = false) }
            commit(merged.values.toList(), cursor) }
    }

    private fun mergeRemote(target: MutableMap<String, PrivateNote>, id: String, remote: PrivateNote?, forced: Boolean) {
        // A note not held locally is simply added.
        val local = target[id] ?: run { if (remote != null) target[id] = remote; return }
        require(remote == null || remote.mediaKey == local.mediaKey)
        when {
            // Same content: the server copy is taken when its version is not older, keeping the
            // local revision and conflict flag.
            remote != null && remote.sameContent(local) -> if (remote.version >= local.version) target[id] = remote.copy(revision = local.revision, conflictCopy = local.conflictCopy)
            forced || remote == null || remote.version > local.version -> {
                // A clean local note is overwritten by the server note. A null remote leaves it
                // unchanged.
                if (!local.dirty) {
                    if (remote != null) target[id] = remote.copy(revision = ++generation)
                } else if (local.deleted) {
                    if (remote == null || remote.deleted) target[id] = (remote ?: local).copy(dirty = false, revision = ++generation)
                    else {
                        // A local deletion meets a live server note: the server text is kept as a
                        // new dirty conflict copy, and the tombstone takes the server version and
                        // seq.
                        val copy = remote.copy(id = newId(), version = 0, seq = 0, dirty = true, conflictCopy = true, revision = ++generation)
                        target[copy.id] = copy; target[id] = local.copy(version = remote.version, seq = remote.seq, revision = ++generation)
                    }
                } else {
                    // A dirty local edit loses to the server. The local text survives as a new
                    // conflict copy, and the original id takes the server note, or becomes a clean
                    // tombstone when remote is null.
                    val copy = local.copy(id = newId(), version = 0, seq = 0, dirty = true, conflictCopy = true, revision = ++generation)
                    target[copy.id] = copy
                    target[id] = remote?.copy(revision = ++generation) ?: local.copy(deleted = true, dirty = false, revision = ++generation)
                }
            }
        }
    }
}
