/*
 * Keeps one owner's voice notes as a JSON metadata file plus one audio file per note, and
 * publishes the note list as a StateFlow snapshot. Each public suspend method runs on the IO
 * dispatcher under one mutex, loads lazily through loadLocked, builds a new note list and persists
 * it with commit, which writes metadata atomically before replacing the snapshot. Audio enters
 * only through persistAudio, which checks byte count and SHA-256 before finishing an atomic write.
 * Sync uses seq numbers and a cursor from the remote side, while revision, drawn from a local
 * generation counter, shows whether a note changed after it was sent.
 */
package ru.velvolor.youtubeblack

import android.util.AtomicFile
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * maxBytes caps the metadata file both when it is read and when it is written, and clock and newId
 * can be replaced to fix timestamps and ids.
 */
class VoiceNotesStore(
    directory: File,
    val owner: PrivateNotesOwner,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val newId: () -> String = { UUID.randomUUID().toString() },
    private val maxBytes: Int = 8 * 1024 * 1024,
) {
    // Each owner gets its own subdirectory, named by voiceDigest of owner.key, so stores for
    // different owners never share files.
    private val directory = File(directory, voiceDigest(owner.key))
    private val metadata = AtomicFile(File(this.directory, "metadata.json"))
    private val lock = Mutex()
    internal val syncLock = Mutex()
    internal val audioLock = Mutex()
    private val current = MutableStateFlow(
        VoiceNotesSnapshot(),
    )
    val state: StateFlow<VoiceNotesSnapshot> = current.asStateFlow()
    internal val syncState = MutableStateFlow(VoiceNotesSyncState())
    // Highest revision handed out so far; it is raised before each local change so that revisions
    // only grow, and it is restored on load from the stored value or the highest note revision,
    // whichever is larger.
    private var generation = 0L
    // Maps a guest note id to the id of its copy in this store, so a repeated import skips notes
    // that were already copied.
    private var importIds = emptyMap<String, String>()

    internal fun temporaryDirectory(): File = directory

    // Returns the file only for a live note whose file length equals the recorded size, so a
    // missing or half-written file gives null; for example, a size of 1000 against a 600-byte file
    // returns null.
    fun audioFile(id: String): File? {
        val note = current.value.notes.firstOrNull { it.id == id && !it.deleted }
        if (note == null) return null
        val file = audio(id)
        return file.takeIf { it.isFile && it.length() == note.size }
    }

    fun audioFile(note: VoiceNote): File? {
        // The stored note is matched by sameMedia, but the file is then looked up by the passed
        // note's id.
        val persisted = current.value.notes.firstOrNull { it.sameMedia(note) && !it.deleted }
        if (persisted == null) return null
        return audioFile(note.id)
    }

    suspend fun load() = withContext(Dispatchers.IO) {
        lock.withLock {
            loadLocked()
        }
    }

    // Caller must hold [lock].
    private fun loadLocked() {
        // A successful load runs once, and later calls return at once.
        if (current.value.loaded) return
        try {
            // AtomicFile may leave a .bak file during a write, and openRead recovers from it, so
            // data counts as present if either file exists.
            if (!metadata.baseFile.exists() &&
                !File("${metadata.baseFile.path}.bak").exists()
            ) {
                // A new store starts as an empty loaded snapshot, and any stray audio files are
                // removed.
                current.value = VoiceNotesSnapshot(true)
                cleanupOrphans(emptyList())
                return
            }
            // The size is checked before the whole file is read into memory.
            require(metadata.baseFile.length() <= maxBytes)
            val json = metadata.openRead().use { input ->
                JSONObject(input.bufferedReader().readText())
            }
            require(
                json.getInt("schema") == 1 &&
                    json.getString("owner") == owner.key,
            )
            val array = json.getJSONArray("notes")
            require(array.length() <= 20_000)
            val notes = List(array.length()) { index ->
                parseVoiceNote(array.getJSONObject(index), true)
            }.also { require(it.map { note -> note.id }.distinct().size == it.size) }
            importIds = json.optJSONObject("imports")?.let { imports ->
                imports.keys().asSequence().associateWith(imports::getString)
            } ?: emptyMap()
            generation = maxOf(json.optLong("generation"), notes.maxOfOrNull { it.revision } ?: 0L)
            val cursor = json.getLong("cursor").also { require(it >= 0) }
            current.value = VoiceNotesSnapshot(
                true,
                notes,
                cursor,
                importIds.keys,
            )
            // Deleted notes stay in the metadata as tombstones, but their audio is removed.
            notes.filter { it.deleted }.forEach { audio(it.id).delete() }
            cleanupOrphans(notes)
        } catch (error: Exception) {
            // Any parse or check failure publishes an error snapshot and is rethrown wrapped in an
            // IOException.
            current.value = VoiceNotesSnapshot(
                error = "Не удалось открыть голосовые комментарии",
            )
            throw IOException("Не удалось открыть голосовые комментарии", error)
        }
    }

    // Deletes only files named like a 36-character id followed by .m4a or .m4a.new that do not
    // belong to a live note, so metadata.json and other files are left alone.
    private fun cleanupOrphans(notes: List<VoiceNote>) {
        val expected = notes.filterNot { it.deleted }
            .mapTo(mutableSetOf()) { "${it.id}.m4a" }
        directory.listFiles()?.forEach { file ->
            if (Regex("[a-f0-9-]{36}\\.m4a(?:\\.new)?").matches(file.name) &&
                file.name !in expected
            ) {
                file.delete()
            }
        }
    }

    // importIds and the snapshot change only after the write finishes, so a failed write leaves
    // memory matching the last file on disk.
    private fun commit(
        notes: List<VoiceNote>,
        cursor: Long = current.value.cursor,
        imports: Map<String, String> = importIds,
    ) {
        // The same 20,000-note limit is enforced by loadLocked, so every file written here can be
        // read back.
        if (notes.size > 20_000) throw VoiceNotesStorageLimitException()
        require(cursor >= 0)
        notes.forEach { validateVoiceNote(it) }
        check(directory.isDirectory || directory.mkdirs())
        val json = JSONObject()
            .put("schema", 1)
            .put("owner", owner.key)
            .put("cursor", cursor)
            .put("generation", generation)
            .put("notes", JSONArray(notes.map(VoiceNote::json)))
            .put("imports", JSONObject(imports))
            .toString()
        val bytes = json.toByteArray()
        if (bytes.size > maxBytes) throw VoiceNotesStorageLimitException()
        val stream = metadata.startWrite()
        try {
            stream.write(bytes)
            metadata.finishWrite(stream)
        } catch (error: Exception) {
            // failWrite discards the partial write and keeps the previous metadata file.
            metadata.failWrite(stream)
            throw error
        }
        importIds = imports
        current.value = VoiceNotesSnapshot(
            true,
            notes,
            cursor,
            imports.keys,
        )
    }

    suspend fun addRecording(
        mediaKey: String,
        source: File,
        positionMs: Long,
        durationMs: Long,
    ): VoiceNote = withContext(Dispatchers.IO) {
        lock.withLock {
            loadLocked()
            require(validVoiceFile(source)) { "Invalid voice recording" }
            // A staged name such as voice-<uuid>.m4a reuses that uuid as the note id, so retrying
            // the same recording finds the existing note instead of adding a second one.
            val parsedId = Regex(
                "voice-([a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12})\\.m4a",
            ).matchEntire(source.name)?.groupValues?.get(1)
            val note = VoiceNote(
                parsedId ?: newId(),
                mediaKey,
                positionMs,
                durationMs,
                source.length(),
                voiceFileDigest(source),
                clock().coerceAtLeast(0),
                revision = generation + 1,
            )
            validateVoiceNote(note)
            val existing = current.value.notes.firstOrNull { it.id == note.id }
            // A known id returns the stored note unchanged, with no new revision, and only
            // restores its audio if that file is missing or fails validation.
            if (existing != null) {
                require(existing.sameMedia(note)) { "Voice staging metadata conflict" }
                if (!existing.deleted && !validVoiceFile(audio(existing.id), existing)) {
                    source.persistAudio(audio(existing.id), existing)
                }
                return@withLock existing
            }
            // generation is raised only when a new note is actually added.
            generation += 1
            val destination = audio(note.id)
            // Audio is written before the metadata, and if commit fails the file is deleted; a
            // crash in between leaves an orphan that cleanupOrphans removes on the next load.
            source.persistAudio(destination, note)
            try {
                commit(current.value.notes + note)
                note
            } catch (error: Exception) {
                destination.delete()
                throw error
            }
        }
    }

    // Turns the note into a dirty tombstone with a new revision so that pending sends the
    // deletion; an unknown id does nothing, and the audio file is removed even for a note that was
    // already deleted.
    suspend fun delete(id: String) = withContext(Dispatchers.IO) {
        lock.withLock {
            loadLocked()
            val note = current.value.notes.firstOrNull { it.id == id } ?: return@withLock
            if (!note.deleted) {
                commit(
                    current.value.notes.map {
                        if (it.id == id) {
                            generation += 1
                            it.copy(deleted = true, dirty = true, revision = generation)
                        } else {
                            it
                        }
                    },
                )
            }
            audio(id).let { file ->
                if (file.exists() && !file.delete()) throw IOException(
                    "Не удалось удалить голосовой комментарий",
                )
            }
        }
    }

    suspend fun importGuest(
        source: VoiceNotesStore,
        captured: List<VoiceNote>,
    ): Int = withContext(Dispatchers.IO) {
        // Only a guest store can be the source, and only a non-guest store can be the target.
        require(!owner.guest && source.owner.guest)
        require(source !== this@VoiceNotesStore)
        source.load()
        val imported = mutableListOf<VoiceNote>()
        lock.withLock {
            try {
                loadLocked()
                val ids = importIds.toMutableMap()
                // Captured notes that are deleted or already imported are skipped; a note missing
                // from the source is skipped too, but a present note without valid audio aborts
                // the whole import.
                val origins = captured.filterNot { it.deleted || ids.containsKey(it.id) }
                origins.forEach { origin ->
                    val note = source.state.value.notes.firstOrNull {
                        it.id == origin.id && !it.deleted && it.sameMedia(origin)
                    } ?: return@forEach
                    val input = source.audioFile(note.id)
                        ?: throw IOException("Запись недоступна на устройстве")
                    // The copy gets a fresh id, seq 0 and dirty set, so pending sends it as a new
                    // note.
                    val copy = note.copy(id = newId(), seq = 0L, dirty = true, revision = ++generation)
                    check(current.value.notes.none { it.id == copy.id } && imported.none { it.id == copy.id })
                    input.persistAudio(audio(copy.id), copy)
                    imported += copy
                    ids[origin.id] = copy.id
                }
                if (imported.isNotEmpty()) {
                    commit(
                        current.value.notes + imported,
                        imports = ids,
                    )
                }
                imported.size
            } catch (error: Exception) {
                // No metadata was committed on failure, so the copied audio files are deleted to
                // avoid orphans.
                imported.forEach { audio(it.id).delete() }
                throw error
            }
        }
    }

    // Streams the receiver into the destination in 32 KiB chunks and finishes the write only if
    // the byte count and the lowercase hex SHA-256 match the expected note; otherwise the old
    // destination stays in place.
    private fun File.persistAudio(destination: File, expected: VoiceNote) {
        check(directory.isDirectory || directory.mkdirs())
        val atomic = AtomicFile(destination)
        val stream = atomic.startWrite()
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            var total = 0L
            inputStream().use { input ->
                val buffer = ByteArray(32768)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    total += read.coerceAtLeast(0)
                    // Reading stops as soon as the source exceeds the expected size, instead of
                    // copying an oversized file.
                    require(total <= expected.size)
                    if (read > 0) {
                        digest.update(buffer, 0, read)
                        stream.write(buffer, 0, read)
                    }
                }
            }
            require(total == expected.size && digest.digest().joinToString("") {
                "%02x".format(it.toInt() and 0xff)
            } == expected.sha256)
            // The data is synced to disk before finishWrite renames it into place.
            stream.fd.sync()
            atomic.finishWrite(stream)
        } catch (error: Exception) {
            atomic.failWrite(stream)
            throw error
        }
    }

    // Returns every dirty note, tombstones included.
    suspend fun pending(): List<VoiceNote> {
        load()
        return state.value.notes.filter(VoiceNote::dirty)
    }

    // If the local revision still equals the sent one, the note did not change after sending and
    // the remote copy replaces it, keeping the revision. Otherwise the newer local edit is kept
    // and only seq is raised; for example, sent at revision 5 and deleted locally at revision 6,
    // the note stays the revision-6 tombstone with the remote seq.
    suspend fun acknowledge(sent: VoiceNote, remote: VoiceNote) = withContext(Dispatchers.IO) {
        lock.withLock {
            loadLocked()
            require(sent.sameMedia(remote) && sent.deleted == remote.deleted && remote.seq > 0L)
            val updated = current.value.notes.map {
                when {
                    it.id != sent.id -> it
                    !it.sameMedia(remote) -> throw IllegalArgumentException("Failed requirement.")
                    it.revision == sent.revision -> remote.copy(revision = it.revision)
                    else -> it.copy(seq = maxOf(it.seq, remote.seq))
                }
            }
            commit(updated)
            updated.filter { it.deleted }.forEach { audio(it.id).delete() }
        }
    }

    // Replaces the local note with the remote tombstone and a new revision, whatever the local
    // revision is, and returns whether deleting the audio file succeeded.
    internal suspend fun remoteDeleted(sent: VoiceNote, remote: VoiceNote): Boolean = withContext(Dispatchers.IO) {
        lock.withLock {
            loadLocked()
            require(sent.sameMedia(remote) && remote.deleted && remote.seq > 0L)
            commit(
                current.value.notes.map {
                    if (it.id == sent.id) {
                        remote.copy(
                            revision = ++generation,
                        )
                    } else {
                        it
                    }
                },
            )
            audio(sent.id).delete()
        }
    }

    suspend fun applyPage(notes: List<VoiceNote>, cursor: Long) = withContext(Dispatchers.IO) {
        lock.withLock {
            loadLocked()
            // The cursor never moves backwards, and every incoming seq must be in the range 1 to
            // cursor.
            require(cursor >= current.value.cursor)
            require(notes.all { it.seq > 0L && it.seq <= cursor })
            val map = current.value.notes.associateBy { it.id }.toMutableMap()
            notes.forEach { incoming ->
                val local = map[incoming.id]
                require(local == null || local.sameMedia(incoming)) {
                    "Voice metadata conflict"
                }
                if (local == null) {
                    map[incoming.id] = incoming
                    return@forEach
                }
                // Known ids change only when the incoming seq is at least the local seq. For
                // example, local seq 4 and incoming seq 7, not deleted, takes the incoming note
                // with the local revision, while incoming seq 3 is ignored.
                if (incoming.seq >= local.seq) {
                    map[incoming.id] = when {
                        incoming.deleted -> incoming.copy(
                            revision = ++generation,
                        )
                        local.deleted -> local.copy(seq = incoming.seq)
                        else -> incoming.copy(revision = local.revision)
                    }
                }
            }
            // Notes and cursor are written in one commit, so the cursor never moves ahead of the
            // notes it covers.
            commit(map.values.toList(), cursor)
            map.values.filter { it.deleted }.forEach { audio(it.id).delete() }
        }
    }

    internal suspend fun installDownloaded(
        note: VoiceNote,
        temporary: File,
        isCurrent: () -> Boolean,
    ): File = withContext(Dispatchers.IO) {
        lock.withLock {
            // The scope check happens after taking the lock, so a download for a scope that has
            // changed is never installed.
            if (!isCurrent()) throw CancellationException("Voice scope changed")
            loadLocked()
            val stored = current.value.notes.firstOrNull {
                it.id == note.id && !it.deleted && it.sameMedia(note)
            } ?: throw IOException("Комментарий удалён")
            // The temporary file is checked against the stored note, not the passed one, and
            // persistAudio hashes it again while copying.
            require(validVoiceFile(temporary, stored)) { "Voice checksum mismatch" }
            val destination = audio(note.id)
            temporary.persistAudio(destination, stored)
            destination
        }
    }

    private fun audio(id: String) = File(directory, "$id.m4a")
}
