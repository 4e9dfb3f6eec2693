/*
 * Runs a queue of cloud uploads and downloads, one at a time, through ServerTransferService.
 * Requests go into PendingServerTransfers with a key, and kick starts the next queued entry for
 * the signed-in owner once nothing is busy and the network is up. init must run first, since kick
 * does nothing without the stored context; it also re-kicks 800 ms after connectivity or account
 * changes settle. dispatched, pause and advance adjust the launch guard and queue state.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.json.JSONObject

object ServerTransferQueue {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var context: Context? = null
    private var started = false
    /**
     * Key of the transfer last handed to the service, used with launchedAt to suppress duplicate
     * launches.
     */
    private var launching: String? = null
    private var launchedAt = 0L

    @Synchronized
    fun init(value: Context) {
        context = value.applicationContext
        // Later calls only refresh the context, so the monitor and collectors are set up once.
        if (started) return
        started = true
        NetworkMonitor.start(value)
        // Retry the queue shortly after connectivity or account changes settle.
        scope.launch {
            NetworkMonitor.state.map { it.connected to it.fingerprint }
                .distinctUntilChanged().collectLatest { delay(800); kick() }
        }
        scope.launch { Account.changes.collectLatest { delay(800); kick() } }
    }

    fun enqueue(auth: CloudCredentials, intent: Intent) {
        val local = intent.action == "upload"
        val localId = if (local) intent.getStringExtra("local_id").orEmpty() else ""
        val remote = if (local) null else ServerVideo.parse(auth.owner, JSONObject(
            intent.getStringExtra("server_video") ?: "{}"), auth.origin)
        // Throws IllegalArgumentException for an invalid local id or a video owned by another
        // account, which also means remote is non-null past this line for downloads.
        require(if (local) DownloadLink.validStorageId(localId) else remote?.owner == auth.owner)
        // For example local id abc gives local_abc, and owner u1 with video 7 gives cloud_u1_7, so
        // one item never queues twice.
        val key = if (local) "local_$localId" else "cloud_${auth.owner}_${remote!!.id}"
        val current = PendingServerTransfers.entries.value
            .firstOrNull { it.owner == auth.owner && it.key == key }
        // A running transfer is left alone, and an already queued one only gets another launch
        // attempt.
        if (current?.state?.busy == true) return
        if (current?.state?.queued == true) { kick(); return }
        val connected = NetworkMonitor.state.value.connected
        // Reuses any saved progress but clears the error and marks the entry queued, flagging it
        // as waiting when offline.
        val state = (current?.state ?: DownloadState()).copy(busy = false,
            message = if (connected) "В очереди" else "Ожидание сети", error = false,
            transferKey = key, uploading = local, queued = true, waitingNetwork = !connected)
        PendingServerTransfers.record(SavedServerTransfer(auth.owner, localId, remote, state),
            force = true)
        kick()
    }

    @Synchronized
    fun kick() {
        val app = context ?: return
        val auth = CloudLibrary.credentials() ?: return
        // Only one transfer runs at a time; the next is picked up by a later kick.
        if (VideoLibrary.transferBusy.get()) return
        val next = PendingServerTransfers.nextQueued(auth.owner) ?: return
        val now = SystemClock.elapsedRealtime()
        // Don't relaunch the same transfer within 10 seconds of starting it.
        if (launching == next.key && now - launchedAt < 10_000) return
        val net = NetworkMonitor.state.value
        if (!net.connected || net.fingerprint.isBlank()) {
            // Writes the waiting state just once rather than on every kick while offline.
            if (!next.state.waitingNetwork) PendingServerTransfers.record(
                next.copy(state = next.state.copy(message = "Ожидание сети", waitingNetwork = true)),
                force = true)
            return
        }
        val intent = Intent(app, ServerTransferService::class.java).putExtra("queued", true)
            .putExtra("server_origin", auth.origin).putExtra("server_owner", auth.owner)
        if (next.remote == null) {
            if (VideoLibrary.videos.value.any { it.id == next.localId }) {
                intent.setAction("upload").putExtra("local_id", next.localId)
            } else {
                PendingServerTransfers.record(next.copy(state = next.state.copy(
                    message = "Файл не найден на телефоне", error = true, queued = false,
                    waitingNetwork = false)), force = true)
                // The missing file is dropped from the queue, and the next entry is tried in a new
                // coroutine instead of recursing here.
                scope.launch { kick() }
                return
            }
        } else {
            intent.setAction("download")
                .putExtra("server_video", next.remote.json().toString()).putExtra("owner", auth.owner)
        }
        launching = next.key
        launchedAt = now
        // If the service cannot be started, the entry stays queued and the guard is cleared so a
        // later kick can retry.
        runCatching { ContextCompat.startForegroundService(app, intent) }
            .onFailure {
                launching = null
                PendingServerTransfers.record(next.copy(state = next.state.copy(
                    message = "Продолжите передачу в приложении", queued = true, waitingNetwork = false)),
                    force = true)
            }
    }

    @Synchronized
    fun dispatched(key: String = "") {
        // An empty key clears the guard unconditionally; otherwise it is cleared only for the
        // matching transfer.
        if (key.isEmpty() || launching == key) launching = null
    }

    fun pause(owner: String, key: String) {
        val item = PendingServerTransfers.entries.value
            .firstOrNull { it.owner == owner && it.key == key } ?: return
        // A running transfer is stopped through cancellation; only a non-running one is marked
        // paused here.
        if (item.state.busy) {
            CloudLibrary.cancel()
            return
        }
        PendingServerTransfers.record(item.copy(state = item.state.copy(
            message = "Приостановлено", error = false, queued = false,
            waitingNetwork = false)), force = true)
        kick()
    }

    /**
     * Waits 800 ms before trying the next entry.
     */
    fun advance() { scope.launch { delay(800); kick() } }
}
