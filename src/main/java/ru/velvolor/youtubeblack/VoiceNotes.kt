/*
 * Keeps one VoiceNotesStore per owner and syncs its voice notes with a server: each pass first
 * pushes pending local changes, then pulls remote pages by cursor. requestSync merges repeated
 * requests into one background job per owner, keeping only the latest credentials in a queue that
 * the job drains. That queue, the job map and the store map are touched only under the VoiceNotes
 * monitor. Audio is fetched on demand by ensureVoiceAudio, which returns a cached file or
 * downloads one, checking its size, MP4 header and SHA-256 first. Every step re-checks isCurrent,
 * so a credentials change cancels the work.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.io.FileInputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlin.text.Charsets
import org.json.JSONObject

internal object VoiceNotes {
    private val stores = LinkedHashMap<PrivateNotesOwner, VoiceNotesStore>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val jobs = LinkedHashMap<PrivateNotesOwner, Job>()
    /**
     * Latest credentials per owner for a sync not yet started; a newer call overwrites an older
     * entry, and the running job takes it out.
     */
    private val requested = LinkedHashMap<PrivateNotesOwner, CloudCredentials>()
    @Synchronized
    fun store(context: Context, owner: PrivateNotesOwner) = stores.getOrPut(owner) {
        VoiceNotesStore(File(context.applicationContext.noBackupFilesDir, "voice-comments"), owner)
    }
    fun owner(auth: CloudCredentials) = PrivateNotes.owner(auth)
    suspend fun synchronize(store: VoiceNotesStore, auth: CloudCredentials) {
        // Throws IllegalArgumentException if the credentials belong to another owner; isCurrent
        // then cancels the pass once CloudLibrary no longer matches these credentials.
        require(store.owner == owner(auth))
        syncVoiceNotes(store, object : VoiceNotesTransport {
            override suspend fun request(method: String, path: String, note: VoiceNote?, audio: File?) =
                voiceRequest(auth, method, path, note, audio)
        }) { CloudLibrary.matches(auth) }
    }

    @Synchronized
    fun requestSync(store: VoiceNotesStore, auth: CloudCredentials) {
        // Guest owners, credentials for another owner, and credentials CloudLibrary no longer
        // matches are ignored without error.
        if (store.owner.guest || store.owner != owner(auth) || !CloudLibrary.matches(auth)) return
        requested[store.owner] = auth
        val running = jobs[store.owner]
        // An active job will take the request just stored in its next loop check, so no second job
        // is started.
        if (running?.isActive == true) return
        val owner = store.owner
        // The job is started only after it is stored in jobs, so the finally block's jobs.remove
        // always finds this job's entry.
        jobs[owner] = scope.launch(start = CoroutineStart.LAZY) {
            try {
                var current = synchronized(VoiceNotes) { requested.remove(store.owner) }
                while (current != null) {
                    val running = current
                    try {
                        synchronize(store, running)
                    } catch (ignored: CancellationException) {
                        // A cancelled pass still goes on to check for pending notes.
                    }
                    // Re-queues another pass when credentials are still current, the pass left no
                    // error and notes are still pending, for example after the 256-note cap per
                    // pass. putIfAbsent keeps newer queued credentials.
                    if (CloudLibrary.matches(running) &&
                        store.syncState.value.error.isBlank() &&
                        store.pending().isNotEmpty()
                    ) {
                        synchronized(VoiceNotes) { requested.putIfAbsent(store.owner, running) }
                    }
                    current = synchronized(VoiceNotes) { requested.remove(store.owner) }
                }
            } finally {
                // The loop only exits normally once the queue is empty, so a leftover request here
                // means a failure or cancellation; requestSync (reentrant on this monitor) then
                // launches a fresh job for it.
                synchronized(VoiceNotes) {
                    jobs.remove(store.owner)
                    requested.remove(store.owner)?.let { requestSync(store, it) }
                }
            }
        }.also(Job::start)
    }
    suspend fun ensureAudio(store: VoiceNotesStore, note: VoiceNote, auth: CloudCredentials?): File {
        // Credentials for a different owner are dropped, so any download then throws
        // VoiceNotesAuthRequired.
        val credentials = auth?.takeIf { owner(it) == store.owner }
        return ensureVoiceAudio(
            store,
            note,
            File(store.temporaryDirectory(), "incoming"),
            object : VoiceAudioTransport {
                override suspend fun download(url: String, file: File): Int {
                    val requested = credentials ?: throw VoiceNotesAuthRequired()
                    return voiceDownload(requested, url, file)
                }
            }
        ) {
            // Guests stay current with no credentials; otherwise the credentials must still match
            // CloudLibrary.
            store.owner.guest || credentials?.let { CloudLibrary.matches(it) } == true
        }
    }
}

/**
 * 8_388_608 bytes is 8 × 1024 × 1024, the largest accepted audio file.
 */
const val VOICE_NOTE_MAX_BYTES = 8_388_608L
const val VOICE_NOTE_MAX_DURATION_MS = 300_000L
const val VOICE_NOTE_MIN_DURATION_MS = 700L

/**
 * Lowercase hex SHA-256 of the string's UTF-8 bytes: 32 digest bytes become 64 characters.
 */
internal fun voiceDigest(value: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray())
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }

fun voiceFileDigest(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    // Reads in 32 KiB chunks until read returns -1; zero-length reads add nothing to the digest.
    FileInputStream(file).use { stream ->
        val buffer = ByteArray(32768)
        var read = stream.read(buffer)
        while (read >= 0) {
            if (read > 0) digest.update(buffer, 0, read)
            read = stream.read(buffer)
        }
    }
    return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
}

internal fun validateVoiceNote(note: VoiceNote) {
    // The id must survive a UUID round trip unchanged, so uppercase or non-canonical forms fail.
    require(runCatching { UUID.fromString(note.id).toString() == note.id }.getOrDefault(false))
    require(validPrivateNotesMediaKey(note.mediaKey))
    // 604_800_000 ms is seven days; any failed require throws IllegalArgumentException.
    require(note.positionMs in 0..604_800_000L)
    require(note.durationMs in VOICE_NOTE_MIN_DURATION_MS..VOICE_NOTE_MAX_DURATION_MS)
    require(note.size in 16..VOICE_NOTE_MAX_BYTES && note.sha256.matches(Regex("[a-f0-9]{64}")))
    require(note.createdAt >= 0 && note.seq >= 0 && note.revision >= 0)
}

fun parseVoiceNote(value: JSONObject, local: Boolean = false): VoiceNote {
    // Type checks are strict: deleted and dirty must be JSON booleans, and number() rejects
    // doubles or numeric strings.
    require(value.get("deleted") is Boolean && (!local || value.get("dirty") is Boolean))
    fun number(key: String): Long {
        val raw = value.get(key)
        require(raw is Int || raw is Long)
        return (raw as Number).toLong()
    }
    return VoiceNote(
        value.getString("id"),
        value.getString("media_key"),
        number("position_ms"),
        number("duration_ms"),
        number("size"),
        value.getString("sha256"),
        number("created_at"),
        value.getBoolean("deleted"),
        number("seq"),
        local && value.getBoolean("dirty"),
        if (local) number("revision") else 0L,
    ).also {
        validateVoiceNote(it)
        // Server notes must carry a positive seq; locally stored notes may have seq 0.
        if (!local) require(it.seq > 0)
    }
}

/**
 * Any exception while reading counts as invalid, because getOrDefault turns it into false.
 */
fun validVoiceFile(file: File, note: VoiceNote? = null): Boolean = runCatching {
    val length = file.length()
    if (!file.isFile || length !in 16..VOICE_NOTE_MAX_BYTES) return@runCatching false
    if (note != null && length != note.size) return@runCatching false
    val header = ByteArray(12)
    // A single read returning fewer than 12 bytes fails the check below.
    val read = file.inputStream().use { it.read(header) }
    if (read != 12 || String(header.copyOfRange(4, 8), Charsets.US_ASCII) != "ftyp") return@runCatching false
    // Big-endian size of the first MP4 box: bytes 00 00 00 20 give 32, which must lie within
    // 16..length.
    val brandSize = header.take(4).fold(0L) { value, byte ->
        (value shl 8) or (byte.toLong() and 0xff)
    }
    brandSize in 16..length && (note == null || voiceFileDigest(file) == note.sha256)
}.getOrDefault(false)

// Pushes pending local changes, then pulls remote pages, under the store's sync lock.
suspend fun syncVoiceNotes(
    store: VoiceNotesStore,
    transport: VoiceNotesTransport,
    isCurrent: () -> Boolean,
) {
    // Guest stores return without touching syncState.
    if (store.owner.guest) return
    store.syncLock.withLock {
        // Checked again after taking the lock, because credentials may have changed while waiting.
        if (!isCurrent()) throw CancellationException("Voice scope changed")
        store.syncState.value = VoiceNotesSyncState(busy = true)
        try {
            store.load()
            syncPendingNotes(store, transport, isCurrent)
            syncPages(store, transport, isCurrent)
            store.syncState.value = VoiceNotesSyncState()
        } catch (error: CancellationException) {
            store.syncState.value = VoiceNotesSyncState()
            throw error
        } catch (error: VoiceNotesAuthRequired) {
            store.syncState.value =
                VoiceNotesSyncState(error = "Войдите в аккаунт сервера", needsLogin = true)
        } catch (error: VoiceNotesStorageLimitException) {
            store.syncState.value = VoiceNotesSyncState(error = "Достигнут лимит комментариев на устройстве")
        } catch (error: Exception) {
            // A non-blank error here stops requestSync from re-queueing the owner.
            store.syncState.value = VoiceNotesSyncState(error = "Не удалось синхронизировать голосовые")
        }
    }
}

private suspend fun syncPendingNotes(
    store: VoiceNotesStore,
    transport: VoiceNotesTransport,
    isCurrent: () -> Boolean,
) {
    // At most 256 notes are pushed per pass; requestSync schedules another pass for any left over.
    repeat(256) {
        if (!isCurrent()) throw CancellationException("Voice scope changed")
        // Each iteration re-reads the head of pending(), so progress depends on the store updating
        // that list after acknowledge or remoteDeleted.
        val note = store.pending().firstOrNull() ?: return
        val file = if (!note.deleted) {
            val cached = store.audioFile(note.id)?.takeIf { validVoiceFile(it, note) }
            // A live note without valid cached audio aborts the whole pass, not just this note.
            cached ?: throw IOException("Запись недоступна на устройстве")
        } else {
            null
        }
        val method = if (note.deleted) "DELETE" else "PUT"
        // For a note with id X, a deletion is DELETE /api/mobile/voice-notes/X and an upload is
        // PUT /api/mobile/voice-notes/X/audio.
        val path = "/api/mobile/voice-notes/${note.id}" + if (note.deleted) "" else "/audio"
        val (code, body) = transport.request(method, path, note, file)
        if (!isCurrent()) throw CancellationException("Voice scope changed")
        when (code) {
            200, 201 -> store.acknowledge(note, parseVoiceNote(body))
            401 -> throw VoiceNotesAuthRequired()
            409 -> {
                // The server already deleted this note; apply that deletion locally.
                val conflict = body.optJSONObject("note")?.let { parseVoiceNote(it) }
                // Only a note_deleted conflict for the same media is accepted; any other 409 fails
                // the pass.
                if (body.optString("error") == "note_deleted" &&
                    conflict?.deleted == true && note.sameMedia(conflict)
                ) {
                    store.remoteDeleted(note, conflict)
                } else {
                    throw IOException("Конфликт голосового комментария")
                }
            }
            else -> throw IOException("Voice request failed")
        }
    }
}

private suspend fun syncPages(
    store: VoiceNotesStore,
    transport: VoiceNotesTransport,
    isCurrent: () -> Boolean,
) {
    var pages = 0
    while (true) {
        if (!isCurrent()) throw CancellationException("Voice scope changed")
        // The store's cursor is the last seq already applied, so each request asks only for newer
        // notes.
        val current = store.state.value.cursor
        val (code, body) = transport.request(
            "GET",
            "/api/mobile/voice-notes?after=$current&limit=100",
            null,
            null,
        )
        if (!isCurrent()) throw CancellationException("Voice scope changed")
        if (code == 401) throw VoiceNotesAuthRequired()
        check(code == 200)
        val array = body.getJSONArray("notes")
        require(array.length() <= 100)
        val notes = (0..<array.length()).map { parseVoiceNote(array.getJSONObject(it)) }
        val cursor = body.getLong("cursor")
        val hasMore = body.getBoolean("has_more")
        // Cursor must equal the last note's seq, or stay unchanged on an empty page, and must
        // advance when has_more is set. Example: current 40 with notes 41 and 45 requires cursor
        // 45.
        require(cursor == (notes.lastOrNull()?.seq ?: current) && (!hasMore || cursor > current))
        // Seqs must be strictly increasing and above the current cursor, so a page never repeats
        // applied notes.
        require(notes.all { it.seq > current } && notes.zipWithNext().all { (a, b) -> a.seq < b.seq })
        store.applyPage(notes, cursor)
        // A single sync pulls at most 200 pages.
        pages++
        check(pages <= 200)
        if (!hasMore) return
    }
}

/** Returns a verified local audio file for [note], downloading it on the IO dispatcher if needed. */
internal suspend fun ensureVoiceAudio(
    store: VoiceNotesStore,
    note: VoiceNote,
    temporaryDirectory: File,
    transport: VoiceAudioTransport,
    isCurrent: () -> Boolean,
): File = withContext(Dispatchers.IO) {
    // audioLock serializes downloads per store, so two callers never fetch the same note at once.
    store.audioLock.withLock {
        if (!isCurrent()) throw CancellationException("Voice scope changed")
        store.load()
        // Refuses notes that are deleted or no longer in the store with the same media.
        if (store.state.value.notes.none { !it.deleted && it.sameMedia(note) }) {
            throw IllegalArgumentException("Комментарий недоступен")
        }
        // A cached file that passes the size, header and hash checks is returned without any
        // network call.
        store.audioFile(note.id)?.takeIf { validVoiceFile(it, note) }?.let { return@withContext it }
        if (store.owner.guest) throw IOException("Запись недоступна на устройстве")
        check(temporaryDirectory.isDirectory || temporaryDirectory.mkdirs())
        // The download goes to a uniquely named temporary file, never straight to the store's
        // audio file.
        val temporary = File.createTempFile("voice-download-", ".m4a", temporaryDirectory)
        try {
            val code = transport.download("/api/mobile/voice-notes/${note.id}/audio", temporary)
            if (!isCurrent()) throw CancellationException("Voice scope changed")
            if (code == 401) throw VoiceNotesAuthRequired()
            if (code != 200) throw IOException("Не удалось загрузить запись")
            // A wrong size, header or hash throws IllegalArgumentException before the store sees
            // the file.
            require(validVoiceFile(temporary, note)) { "Voice checksum mismatch" }
            return@withContext store.installDownloaded(note, temporary, isCurrent)
        } finally {
            // Runs on every exit path, including failure and cancellation.
            temporary.delete()
        }
    }
}

internal suspend fun voiceRequest(
    auth: CloudCredentials,
    method: String,
    path: String,
    note: VoiceNote?,
    audio: File?,
): Pair<Int, JSONObject> = withContext(Dispatchers.IO) {
    // coroutineScope makes the call finish only after every child coroutine started by
    // voiceRequestBody completes.
    coroutineScope { voiceRequestBody(method, path, auth, note, audio) }
}

/**
 * Returns the status code from voiceDownloadBody; callers treat 200 as success and 401 as needing
 * login.
 */
internal suspend fun voiceDownload(auth: CloudCredentials, path: String, destination: File): Int =
    withContext(Dispatchers.IO) {
        coroutineScope { voiceDownloadBody(path, auth, destination) }
    }
