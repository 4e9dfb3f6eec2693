/*
 * Keeps per-owner server transfers in memory, publishes them as a read-only StateFlow and mirrors
 * them to a JSON journal in app storage through AtomicFile. init must run before any other call
 * because it sets the lateinit file fields and loads the saved list. Every mutating call runs
 * under the object's lock and rewrites the whole list, then persists it. A plain record may skip
 * the write. nextQueued and claim hand out queued work, and claim marks the entry busy.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import android.os.SystemClock
import android.util.AtomicFile
import android.util.Log
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

object PendingServerTransfers {
    private val values = MutableStateFlow<List<SavedServerTransfer>>(emptyList())
    val entries = values.asStateFlow()
    private lateinit var files: File
    private lateinit var journal: AtomicFile
    /**
     * Set only after a successful finishWrite, so a failed save leaves the throttle open and the
     * next record tries again.
     */
    private var lastWrite = 0L

    @Synchronized
    fun init(context: Context) {
        files = context.filesDir
        journal = AtomicFile(File(files, FILE))
        // A missing or unparsable file, as on first run, yields an empty list.
        values.value = runCatching {
            val array = JSONArray(journal.openRead().bufferedReader().use { it.readText() })
            (0 until array.length()).mapNotNull { index -> runCatching {
                val item = array.getJSONObject(index)
                val owner = item.getString("owner").also { require(ServerAddress.validOwner(it)) }
                val localId = item.optString("local_id")
                val remote = item.optJSONObject("remote")?.let { ServerVideo.parse(owner, it) }
                // An entry needs a remote id above zero or, with no remote, a local id that
                // DownloadLink accepts.
                require(remote?.id?.let { it > 0L } ?: DownloadLink.validStorageId(localId))
                SavedServerTransfer(
                    owner = owner,
                    localId = localId,
                    remote = remote,
                    state = DownloadState(
                        progress = item.optDouble("progress", 0.0).toFloat().coerceIn(0f, 100f),
                        error = item.optBoolean("error"),
                        message = item.optString("message"),
                        uploading = remote == null,
                        queued = item.optBoolean("queued") || item.optBoolean("running"),
                        waitingNetwork = item.optBoolean("waiting_network")
                    )
                ).let { it.copy(state = it.state.copy(transferKey = it.key)) }
            }.getOrNull() }
                .distinctBy { it.owner to it.key }
        }.getOrElse { emptyList() }
    }

    @Synchronized
    fun record(value: SavedServerTransfer, force: Boolean = false) {
        val index = values.value.indexOfFirst { it.owner == value.owner && it.key == value.key }
        // An existing pair is replaced in place, so list order, which nextQueued follows, is
        // preserved.
        values.value = if (index < 0) values.value + value else values.value.toMutableList().also { it[index] = value }
        // Writes are throttled to at most one per second unless forced
        if (force || SystemClock.elapsedRealtime() - lastWrite > 1_000L) persist()
    }

    @Synchronized
    fun remove(owner: String, key: String) {
        values.value = values.value.filterNot { it.owner == owner && it.key == key }
        persist()
    }

    @Synchronized
    fun nextQueued(owner: String): SavedServerTransfer? =
        values.value.firstOrNull { it.owner == owner && it.state.queued && !it.state.busy && !it.state.error }

    @Synchronized
    fun claim(owner: String, key: String): SavedServerTransfer? =
        values.value.firstOrNull { it.owner == owner && it.key == key && it.state.queued && !it.state.busy && !it.state.error }
            ?.let { it.copy(state = it.state.copy(busy = true, error = false, queued = false, waitingNetwork = false)) }
            ?.also { record(it, force = true) }

    @Synchronized
    fun pause(owner: String, key: String): Boolean {
        val old = values.value.firstOrNull { it.owner == owner && it.key == key && !it.state.busy } ?: return false
        record(old.copy(state = old.state.copy(message = "Передача приостановлена", queued = false, waitingNetwork = false)), force = true)
        return true
    }

    @Synchronized
    fun discard(owner: String, key: String): Boolean {
        val old = values.value.firstOrNull { it.owner == owner && it.key == key } ?: return false
        // The owner becomes part of a directory name below, so it is validated first.
        if (old.state.busy || old.state.queued || !ServerAddress.validOwner(owner)) return false
        old.remote?.id?.let { id ->
            if (id <= 0L) return false
            val directory = File(files, "server-incoming/${owner}_$id")
            // If the files cannot be deleted, the entry is kept so it still points at them.
            if (directory.exists() && !directory.deleteRecursively()) return false
        }
        remove(owner, key)
        return true
    }

    /**
     * Failures are logged and not thrown, so callers continue with only the in-memory state.
     */
    private fun persist() = runCatching {
        val array = JSONArray()
        values.value.forEach { value ->
            array.put(
                JSONObject()
                    .put("owner", value.owner)
                    .put("local_id", value.localId)
                    .put("remote", value.remote?.json())
                    .put("progress", value.state.progress)
                    .put("error", value.state.error)
                    .put("message", value.state.message.take(1_200))
                    .put("queued", value.state.queued)
                    .put("running", value.state.busy)
                    .put("waiting_network", value.state.waitingNetwork)
            )
        }
        val output = journal.startWrite()
        try {
            output.write(array.toString().toByteArray())
            journal.finishWrite(output)
            lastWrite = SystemClock.elapsedRealtime()
        } catch (error: Exception) {
            // failWrite drops the partial file, leaving the previous journal intact.
            journal.failWrite(output)
            throw error
        }
    }.onFailure { Log.w("ServerTransfers", "Could not save transfer journal", it) }

    private const val FILE = "pending-server-transfers.json"
}
