/*
 * Keeps one note store per owner and syncs it with the server under the store's sync lock. The
 * push phase sends up to 256 pending local notes one at a time with PUT. The pull phase then
 * fetches remote pages with GET from the stored cursor, capped at 100 pages. notesRequest runs
 * each HTTP call on the IO dispatcher and closes the connection if the caller is cancelled.
 * Media-key building, validation and parsing hold every note to fixed format, length and position
 * limits.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import java.io.File
import org.json.JSONObject
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object PrivateNotes {
    private val stores = mutableMapOf<PrivateNotesOwner, PrivateNotesStore>()

    @Synchronized
    fun store(context: Context, owner: PrivateNotesOwner): PrivateNotesStore =
        stores.getOrPut(owner) {
            PrivateNotesStore(
                File(context.applicationContext.noBackupFilesDir, "private-notes"),
                owner
            )
        }

    fun owner(auth: CloudCredentials?) =
        auth?.let { PrivateNotesOwner.account(it.origin, it.uid) }
            ?: PrivateNotesOwner.Guest

    suspend fun synchronize(store: PrivateNotesStore, auth: CloudCredentials?) {
        // Fails fast if the store belongs to a different owner than the credentials describe.
        require(store.owner == owner(auth))
        // A guest has no credentials and never syncs.
        auth ?: return
        syncPrivateNotes(
            store,
            object : PrivateNotesTransport {
                override suspend fun request(
                    method: String,
                    path: String,
                    body: JSONObject?
                ) =
                    notesRequest(auth, method, path, body)
            },
            isCurrent = { CloudLibrary.matches(auth) }
        )
    }
}

/**
 * Passed to readServerText as the most bytes read from any response: 12 × 1024 × 1024.
 */
const val PRIVATE_NOTES_RESPONSE_LIMIT = 12 * 1024 * 1024
const val PRIVATE_NOTE_MAX_LENGTH = 4000
/**
 * One week in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
 */
const val PRIVATE_NOTE_MAX_POSITION = 7L * 24L * 60L * 60L * 1000L

/**
 * Counts code points, so a character stored as a surrogate pair counts as 1 toward the length
 * limit, not 2.
 */
internal fun privateNoteTextLength(text: String) = text.codePointCount(0, text.length)
private fun JSONObject.removeAndReturn(key: String) = also { remove(key) }

fun privateNotesMediaKey(video: LocalVideo) = privateNotesMediaKey(video.id)
fun privateNotesMediaKey(video: ServerVideo) = privateNotesMediaKey(video.offlineId)
/**
 * Tries the forms in order. An 11-character id, once any audio_ prefix is stripped, gives yt:<id>.
 * Otherwise a 64-hex sha256 gives sha256:<lowercased>. Otherwise the id itself is used if it fits,
 * or else its digest. Example: "audio_abcdefghijk" gives "yt:abcdefghijk".
 */
fun privateNotesMediaKey(id: String, sha256: String? = null): String {
    val clean = id.removePrefix("audio_")
    if (clean.matches(Regex("[A-Za-z0-9_-]{11}"))) return "yt:$clean"
    if (sha256?.matches(Regex("[a-fA-F0-9]{64}")) == true) return "sha256:${sha256.lowercase()}"
    // Uses the original id with any prefix kept. An id longer than 160 characters or containing
    // other characters falls back to its digest, which is 64 hex characters and always fits.
    val safe = id.takeIf { it.matches(Regex("[A-Za-z0-9_.:-]{1,160}")) }
    return "local:${safe ?: notesDigest(id)}"
}

/**
 * Hex-encodes the SHA-256 of the id's UTF-8 bytes. Masking with 255 turns signed bytes into 00–ff,
 * so byte -1 becomes "ff".
 */
internal fun notesDigest(value: String) = MessageDigest.getInstance("SHA-256")
    .digest(value.toByteArray()).joinToString("") { "%02x".format(it.toInt() and 255) }

/**
 * sha256 keys must be lowercase here, which is why privateNotesMediaKey lowercases them.
 */
fun validPrivateNotesMediaKey(key: String) = key.matches(Regex("(?:yt:[A-Za-z0-9_-]{11}|sha256:[a-f0-9]{64}|local:[A-Za-z0-9_.:-]{1,160})"))

internal fun validatePrivateNote(note: PrivateNote) {
    // Requires a canonical lowercase UUID: a round trip through UUID must return the same string,
    // and a parse failure counts as invalid.
    require(runCatching { UUID.fromString(note.id).toString() == note.id }.getOrDefault(false))
    require(validPrivateNotesMediaKey(note.mediaKey))
    // Only a deleted note may have blank text.
    require(privateNoteTextLength(note.text) <= PRIVATE_NOTE_MAX_LENGTH && (note.deleted || note.text.isNotBlank()))
    require(note.positionMs == null || note.positionMs in 0..PRIVATE_NOTE_MAX_POSITION)
    require(note.createdAt >= 0 && note.updatedAt >= 0 && note.version >= 0 && note.seq >= 0 && note.revision >= 0)
}

/**
 * For server data (local=false), the local-only flags reset to false/0 and version and seq must be
 * positive. For stored data, those flags default to false/0 when absent.
 */
fun parsePrivateNote(value: JSONObject, local: Boolean = false): PrivateNote {
    // Demands a real JSON boolean, because getBoolean alone would also accept the strings "true"
    // and "false".
    require(value.get("deleted") is Boolean)
    // Both an explicit JSON null and a missing key mean the note has no position.
    val positionMs = if (value.isNull("position_ms")) null else value.getLong("position_ms")
    val note = PrivateNote(
        id = value.getString("id"),
        mediaKey = value.getString("media_key"),
        text = value.getString("text"),
        positionMs = positionMs,
        createdAt = value.getLong("created_at"),
        updatedAt = value.getLong("updated_at"),
        deleted = value.getBoolean("deleted"),
        version = value.getLong("version"),
        seq = value.getLong("seq"),
        dirty = if (local) value.optBoolean("dirty") else false,
        revision = if (local) value.optLong("revision") else 0,
        conflictCopy = if (local) value.optBoolean("conflict_copy") else false
    )
    validatePrivateNote(note)
    if (!local) require(note.version > 0 && note.seq > 0)
    return note
}

internal suspend fun syncPrivateNotes(
    store: PrivateNotesStore, transport: PrivateNotesTransport, isCurrent: () -> Boolean
) {
    // Guests are skipped here as well, for callers that bypass synchronize.
    if (store.owner.guest) return
    store.syncLock.withLock {
        // Throws CancellationException so the catch below resets the state and rethrows instead of
        // reporting an error.
        fun guard() { if (!isCurrent()) throw CancellationException("Notes scope changed") }
        guard()
        store.syncState.value = PrivateNotesSyncState(true)
        try {
            store.load()
            var pushes = 0
            // The 256-push bound means this loop always ends, even if pending() keeps returning
            // notes.
            while (pushes++ < 256) {
                guard(); val note = store.pending().firstOrNull() ?: break
                val (status, body) = transport.request(
                    "PUT", "/api/mobile/notes/${note.id}", note.payload()
                )
                guard()
                when (status) {
                    200, 201 -> store.acknowledge(note, parsePrivateNote(body))
                    // The server's current copy is optional, and store.conflict receives null when
                    // it is absent.
                    409 -> store.conflict(note, body.optJSONObject("note")?.let(::parsePrivateNote))
                    401 -> throw PrivateNotesAuthRequired()
                    else -> throw IOException("Notes request failed")
                }
            }
            var pages = 0
            while (true) {
                guard()
                val cursor = store.state.value.cursor
                val (status, body) = transport.request("GET", "/api/mobile/notes?after=$cursor&limit=200", null)
                // check rejects any other status with an IllegalStateException, which the generic
                // catch reports as a failed sync.
                guard(); if (status == 401) throw PrivateNotesAuthRequired(); check(status == 200)
                val array = body.getJSONArray("notes"); require(array.length() <= 200)
                val remote = List(array.length()) { parsePrivateNote(array.getJSONObject(it)) }
                val next = body.getLong("cursor"); val more = body.getBoolean("has_more")
                // The cursor may not move backwards, and a page with has_more must advance it, or
                // the same page would repeat. Example: cursor 40, next 40 and has_more true fails.
                require(next >= cursor && (!more || next > cursor))
                store.applyPage(remote, next)
                // Caps one run at 100 pages of at most 200 notes, so 20,000 notes. Going past that
                // ends as a generic failure.
                check(++pages <= 100)
                if (!more) break
            }
            store.syncState.value = PrivateNotesSyncState()
        } catch (error: CancellationException) {
            // Clears the busy state, then rethrows so cancellation still reaches the caller.
            store.syncState.value = PrivateNotesSyncState(); throw error
        } catch (_: PrivateNotesAuthRequired) {
            store.syncState.value = PrivateNotesSyncState(false, "Войдите в аккаунт сервера", true)
        } catch (_: PrivateNotesStorageLimitException) {
            store.syncState.value = PrivateNotesSyncState(false, "Достигнут лимит комментариев на устройстве", false)
        } catch (_: Exception) {
            store.syncState.value = PrivateNotesSyncState(false, "Не удалось синхронизировать", false)
        }
    }
}

/**
 * Returns the status together with the parsed body. A body that is empty or not JSON becomes an
 * empty object, so callers must check fields themselves.
 */
internal suspend fun notesRequest(
    auth: CloudCredentials, method: String, path: String, body: JSONObject?
): Pair<Int, JSONObject> = withContext(Dispatchers.IO) {
    coroutineScope {
        require(method in setOf("GET", "PUT") && path.startsWith("/api/mobile/notes"))
        val connection = ServerHttp.open(path, auth.token, auth.origin)
        // Starts undispatched so it is already waiting before the blocking calls begin. If the
        // scope is cancelled, its finally disconnects, even while this thread is blocked in I/O.
        val watchdog = launch(Dispatchers.IO, CoroutineStart.UNDISPATCHED) {
            try { awaitCancellation() } finally { connection.disconnect() }
        }
        try {
            connection.connectTimeout = 10_000; connection.readTimeout = 20_000
            connection.requestMethod = method
            connection.setRequestProperty("Accept", "application/json")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val status = connection.responseCode
            val text = readServerText(
                if (status in 200..299) connection.inputStream else connection.errorStream,
                PRIVATE_NOTES_RESPONSE_LIMIT
            )
            status to (runCatching { JSONObject(text) }.getOrDefault(JSONObject()))
        } finally {
            // The watchdog must be cancelled here, or coroutineScope would wait forever on its
            // awaitCancellation.
            watchdog.cancel(); connection.disconnect()
        }
    }
}
