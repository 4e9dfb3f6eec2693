/*
 * Runs one server transfer at a time. Each start intent carries an action, the server account and
 * either a local video id or a server video JSON; a queue key is built from these and reported to
 * ServerTransferQueue. A single coroutine on an IO scope checks the account, takes the shared
 * VideoLibrary.transferBusy flag, claims the journal entry and then uploads or downloads it.
 * Progress goes through report to the journal, to CloudLibrary.transfer and to a throttled
 * notification. The cancelled and networkInterrupted flags are polled by checkActive, and
 * disconnecting the shared connection unblocks a waiting read. The outcome is then saved as
 * finished, waiting for network, paused or failed, and the queue is advanced.
 */
package ru.velvolor.youtubeblack

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Foreground service that runs the transfer [ServerTransferQueue] hands it, one at a time: an
 * upload of a phone video into the server library or a download of a server video into the phone
 * library. The "cancel" action stops the running transfer, which is then kept as paused. A lost or
 * changed network ([NetworkWatchCollector]) interrupts it, and it goes back to the queue waiting
 * for network.
 */
class ServerTransferService : Service() {
    /**
     * SupervisorJob keeps a failure in one child, such as the network watcher, from cancelling the
     * scope and the transfer running beside it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var job: Job? = null
    /**
     * elapsedRealtime of the last posted progress notification; report skips posting until 800 ms
     * have passed. It starts at 0, so the first report always posts.
     */
    private var notified = 0L
    /**
     * Set by the cancel action and by onDestroy, reset when a new entry is claimed, and polled by
     * checkActive between reads.
     */
    internal val cancelled = AtomicBoolean(false)
    /**
     * Set by onTimeout. run checks it before cancelled, so an interruption ends as "waiting for
     * network" even when both flags are set.
     */
    internal val networkInterrupted = AtomicBoolean(false)
    /** The request in flight; disconnecting it unblocks a read or write at once. */
    @Volatile internal var connection: HttpURLConnection? = null

    /**
     * IMPORTANCE_LOW keeps progress updates silent. Creating a channel with an existing id again
     * is harmless.
     */
    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(CHANNEL, "Передачи сервера", NotificationManager.IMPORTANCE_LOW)
        )
    }

    /**
     * Not bindable; the service is driven only through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A cancel request never calls startForeground. It raises the flag and drops the
        // connection so a blocked read or write fails at once. If nothing is running, the service
        // stops immediately.
        if (intent?.action == "cancel") {
            cancelled.set(true)
            connection?.disconnect()
            if (job == null) stopSelf()
            return START_NOT_STICKY
        }
        // Any other action, including a null intent, is handled as a download.
        val upload = intent?.action == "upload"
        // startForeground runs before the busy check, so every non-cancel start puts the service
        // in the foreground. A null progress shows an indeterminate bar.
        startForeground(NOTIFICATION, notification(upload, null), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        val owner = intent?.getStringExtra("server_owner").orEmpty()
        val origin = intent?.getStringExtra("server_origin").orEmpty()
        // Example: local id "abc" gives "local_abc"; owner "u1" with video JSON id 42 gives
        // "cloud_u1_42". Unparseable video JSON gives an empty key.
        val key = if (upload) "local_${intent?.getStringExtra("local_id").orEmpty()}"
        else runCatching { "cloud_${owner}_${JSONObject(intent?.getStringExtra("server_video").orEmpty()).getLong("id")}" }.getOrDefault("")
        // This runs for every start, before the one-at-a-time check below.
        ServerTransferQueue.dispatched(key)
        // One transfer at a time: the entry stays queued, and the queue starts it after this one.
        if (job != null) return START_NOT_STICKY
        // The finally block clears job, removes the notification and stops the service even when
        // run returns early without claiming anything.
        job = scope.launch {
            try {
                run(owner, origin, key, upload)
            } finally {
                job = null
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    /**
     * Reaching the foreground time limit for dataSync is treated like a network loss, so the entry
     * is requeued instead of paused or failed.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        networkInterrupted.set(true)
        connection?.disconnect()
    }

    /**
     * A transfer still running stops at its next checkActive and is recorded as paused.
     */
    override fun onDestroy() {
        cancelled.set(true)
        connection?.disconnect()
        super.onDestroy()
    }

    private suspend fun run(owner: String, origin: String, key: String, upload: Boolean) {
        // The account may have changed since the queue chose this entry; it then stays queued.
        val auth = CloudLibrary.credentials()?.takeIf { it.owner == owner && it.origin == origin } ?: return
        // If another transfer holds the shared flag, this returns without claiming. The entry
        // stays queued, and the outer finally below is not reached.
        if (!VideoLibrary.transferBusy.compareAndSet(false, true)) return
        try {
            // A null claim means there is nothing to run. The outer finally still releases the
            // flag and advances the queue.
            val entry = PendingServerTransfers.claim(owner, key) ?: return
            // Both flags are reset only after a claim, so a stop raised for an earlier transfer
            // does not end this one.
            cancelled.set(false)
            networkInterrupted.set(false)
            // The watcher receives the network fingerprint as it was at start. It runs as a
            // sibling in scope and is cancelled in the inner finally.
            val watcher = scope.launch { watchNetwork(this@ServerTransferService, NetworkMonitor.state.value.fingerprint) }
            try {
                report(entry, 0f, if (upload) "Отправляем на сервер" else "Скачиваем с сервера")
                val remote = entry.remote
                // The direction is taken from the claimed entry (no remote means upload), not from
                // the intent action. The messages use the intent action.
                if (remote == null) upload(auth, entry) else download(auth, entry, remote)
                // The journal entry is removed only after the transfer returns normally.
                PendingServerTransfers.remove(owner, key)
                CloudLibrary.transfer.value = entry.state.copy(busy = false, progress = 100f,
                    message = if (upload) "Видео отправлено на сервер" else "Видео сохранено на телефоне")
                if (upload) CloudLibrary.refresh()
            } catch (error: Exception) {
                // A 401 invalidates the credentials used for this transfer.
                if (error is ServerApiException && error.status == 401) CloudLibrary.invalidate(auth)
                // checkActive throws CancellationException for both stop flags, so the flags
                // decide the outcome. A network stop is requeued and waits for network. A user
                // cancel or coroutine cancellation is paused. Anything else is an error showing
                // the server message, or a default text when that message is blank.
                val state = when {
                    networkInterrupted.get() -> entry.state.copy(busy = false, message = "Ожидание сети",
                        queued = true, waitingNetwork = true)
                    cancelled.get() || error is CancellationException -> entry.state.copy(busy = false,
                        message = "Передача приостановлена", queued = false, waitingNetwork = false)
                    else -> entry.state.copy(busy = false, error = true, queued = false, waitingNetwork = false,
                        message = error.message?.takeIf { it.isNotBlank() }
                            ?: if (upload) "Не удалось отправить видео" else "Не удалось скачать видео")
                }
                // Recorded with force = true, whereas report records progress without it.
                PendingServerTransfers.record(entry.copy(state = state), force = true)
                CloudLibrary.transfer.value = state
                // The state is saved first, then the cancellation is rethrown so the coroutine
                // ends as cancelled. The outer finally still releases the busy flag and advances
                // the queue.
                if (error is CancellationException) throw error
            } finally {
                watcher.cancel()
                connection = null
            }
        } finally {
            // Reached whenever the busy flag was taken, whatever the outcome.
            VideoLibrary.transferBusy.set(false)
            ServerTransferQueue.advance()
        }
    }

    /**
     * The journal and live state are updated on every call; only the notification is throttled.
     * Example: calls at 1000, 1500 and 1900 ms post at 1000, skip 1500 (500 ms gap) and post at
     * 1900 (900 ms gap).
     */
    private fun report(entry: SavedServerTransfer, progress: Float, message: String) {
        val state = entry.state.copy(busy = true, progress = progress, message = message)
        // The journal write is throttled by PendingServerTransfers itself.
        PendingServerTransfers.record(entry.copy(state = state))
        CloudLibrary.transfer.value = state
        val now = SystemClock.elapsedRealtime()
        if (now - notified < 800) return
        notified = now
        getSystemService(NotificationManager::class.java)!!
            .notify(NOTIFICATION, notification(entry.remote == null, progress))
    }

    /**
     * The content tap opens MainActivity. The action sends the "cancel" intent back to this
     * service. Both PendingIntents share one request code, but one targets an activity and the
     * other a service.
     */
    private fun notification(upload: Boolean, progress: Float?): Notification {
        val open = PendingIntent.getActivity(
            this, NOTIFICATION, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val cancel = PendingIntent.getService(
            this, NOTIFICATION, Intent(this, ServerTransferService::class.java).setAction("cancel"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(if (upload) android.R.drawable.stat_sys_upload else android.R.drawable.stat_sys_download)
            .setContentTitle(if (upload) "Отправка на сервер" else "Скачивание с сервера")
            .setContentIntent(open)
            .setProgress(100, (progress ?: 0f).toInt(), progress == null)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .addAction(0, "Отмена", cancel)
            .build()
    }

    /**
     * The exception is mapped to paused or waiting-for-network by run's catch, according to which
     * flag is set.
     */
    private fun checkActive() {
        if (cancelled.get() || networkInterrupted.get()) throw CancellationException("Передача остановлена")
    }

    /** One JSON request on the transfer's origin; [body] is sent as is with [type]. */
    private fun request(auth: CloudCredentials, path: String, method: String, body: ByteArray? = null,
                        type: String = "application/json; charset=utf-8", accepted: IntArray = intArrayOf(200)): JSONObject {
        // Checked before opening, so a stop raised between requests sends nothing. The connection
        // is published so a cancel can drop it mid-request.
        checkActive()
        val http = ServerHttp.open(path, auth.token, auth.origin)
        connection = http
        try {
            http.requestMethod = method
            // identity asks for an uncompressed body. Fixed-length streaming sends the body with a
            // known Content-Length instead of buffering it in memory.
            http.setRequestProperty("Accept-Encoding", "identity")
            if (body != null) {
                http.doOutput = true
                http.setRequestProperty("Content-Type", type)
                http.setFixedLengthStreamingMode(body.size)
                http.outputStream.use { it.write(body) }
            }
            // Statuses outside accepted are rejected by ServerHttp.check. The reply is read
            // through readServerText with a 65,536 limit and parsed as JSON.
            ServerHttp.check(http, *accepted)
            return JSONObject(readServerText(http.inputStream, 65_536))
        } finally {
            http.disconnect()
        }
    }

    private fun upload(auth: CloudCredentials, entry: SavedServerTransfer) {
        val local = VideoLibrary.videos.value.firstOrNull { it.id == entry.localId }
            ?: error("Файл не найден на телефоне")
        val file = local.file
        // A missing or broken info file yields an empty object, so each opt* call below falls back
        // to its default.
        val meta = runCatching { JSONObject(File(file.parentFile, "video.info.json").readText()) }.getOrDefault(JSONObject())
        val size = file.length()
        // A missing file has length 0 and fails here too.
        require(size > 0) { "Файл не найден на телефоне" }
        // Hashing fills progress 0 to 5, the chunks 5 to 100.
        val digest = MessageDigest.getInstance("SHA-256")
        var hashed = 0L
        file.inputStream().use { input ->
            val buffer = ByteArray(128 * 1024)
            while (true) {
                checkActive()
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
                hashed += count
                // Example: 4 MiB hashed of 10 MiB gives progress 2.0.
                report(entry, hashed * 5f / size, "Готовим файл")
            }
        }
        // Catches a file that grew or shrank while it was hashed.
        check(hashed == size) { "Файл изменился во время отправки" }
        val request = JSONObject()
            .put("local_id", local.id)
            .put("title", local.title)
            .put("author", meta.optString("uploader"))
            .put("link", meta.optString("webpage_url"))
            .put("media_type", meta.optString("media_type", "video"))
            .put("duration_ms", meta.optLong("duration_ms", meta.optLong("duration") * 1000L))
            .put("restricted_media", meta.optBoolean("restricted_media"))
            .put("size", size)
            .put("sha256", digest.digest().joinToString("") { "%02x".format(it) })
        val begin = request(auth, "/api/mobile/uploads", "POST", request.toString().toByteArray(), accepted = intArrayOf(200, 201))
        // The server may report the file as already complete, in which case no bytes are sent.
        if (begin.optBoolean("complete")) return
        val ticket = begin.getString("ticket")
        // The ticket goes into request paths, so it must be exactly 32 URL-safe characters.
        require(ticket.matches(Regex("[A-Za-z0-9_-]{32}"))) { "Некорректный ответ сервера" }
        // received is the server's resume point, clamped to the file. Chunk size defaults to 1 MiB
        // and is clamped to between 1 byte and 8 MiB.
        var offset = begin.optLong("received").coerceIn(0L, size)
        val chunk = begin.optInt("chunk_size", 1024 * 1024).coerceIn(1, 8 * 1024 * 1024)
        var complete = false
        RandomAccessFile(file, "r").use { input ->
            while (offset < size && !complete) {
                // Example: size 2.5 MiB, chunk 1 MiB, offset 2 MiB gives a final 0.5 MiB chunk.
                val bytes = ByteArray(minOf(chunk.toLong(), size - offset).toInt())
                input.seek(offset)
                input.readFully(bytes)
                val response = request(auth, "/api/mobile/uploads/$ticket?offset=$offset", "PUT", bytes,
                    "application/octet-stream")
                complete = response.optBoolean("complete")
                val received = response.optLong("received")
                // Unless the server reports completion, it must acknowledge exactly the chunk sent.
                check(complete || received == offset + bytes.size) { "Некорректный ответ сервера" }
                // The next offset always comes from the server. Once it reports complete, the loop
                // ends whatever received is.
                offset = received
                // Example: offset at half the size gives 5 + 47.5 = 52.5.
                report(entry, 5f + offset * 95f / size, "Отправляем на сервер")
            }
        }
        // finish is called only when no chunk reply said complete, e.g. when the loop ended
        // because offset reached size.
        if (!complete) {
            check(request(auth, "/api/mobile/uploads/$ticket/finish", "POST", ByteArray(0)).optBoolean("complete")) {
                "Сервер не получил файл полностью"
            }
        }
    }

    private fun download(auth: CloudCredentials, entry: SavedServerTransfer, video: ServerVideo) {
        check(video.owner == auth.owner && video.origin == auth.origin) { "Аккаунт изменился" }
        // A video already in the phone library counts as done, and run then removes the entry.
        if (VideoLibrary.contains(video.offlineId)) return
        // The folder name matches the one PendingServerTransfers.discard removes.
        val staging = File(filesDir, "server-incoming/${auth.owner}_${video.id}").apply { mkdirs() }
        val name = mediaFileName(video)
        val partial = File(staging, "$name.part")
        val http = ServerHttp.open("/api/mobile/videos/${video.id}/content?download=1", auth.token, auth.origin)
        connection = http
        try {
            http.setRequestProperty("Accept-Encoding", "identity")
            // A partial file from an interrupted run is resumed from where it stopped.
            val resume = partial.length().takeIf { it in 1 until video.size } ?: 0L
            if (resume > 0) http.setRequestProperty("Range", "bytes=$resume-")
            val status = ServerHttp.check(http, 200, 206)
            // 206 appends to the partial file. 200 means the whole file was sent, so the partial
            // is overwritten and counting starts at 0.
            var received = if (status == 206) resume else 0L
            http.inputStream.use { input ->
                FileOutputStream(partial, status == 206).use { output ->
                    val buffer = ByteArray(128 * 1024)
                    while (true) {
                        checkActive()
                        val count = input.read(buffer)
                        if (count < 0) break
                        received += count
                        // More bytes than the known size means the server copy changed. A size of
                        // 0 or below disables both this check and progress reports.
                        check(video.size <= 0 || received <= video.size) { "Видео на сервере изменилось. Обновите библиотеку" }
                        output.write(buffer, 0, count)
                        if (video.size > 0) report(entry, received * 100f / video.size, "Скачиваем с сервера")
                    }
                }
            }
        } finally {
            http.disconnect()
        }
        // Checked again after the stream ends, so a stop raised during the last read is honoured
        // before the file is verified and committed.
        checkActive()
        check(video.size <= 0 || partial.length() == video.size) { "Видео скачано не полностью" }
        if (video.sha256.isNotBlank()) {
            // On a mismatch the partial is deleted, so the next attempt downloads from the start.
            if (TorrentProtocol.digest(partial) != video.sha256.lowercase()) {
                partial.delete()
                error("Контрольная сумма не совпала")
            }
        }
        // The .part suffix is dropped only after the length and checksum checks pass.
        check(partial.renameTo(File(staging, name))) { "Не удалось сохранить видео" }
        File(staging, "video.info.json").writeText(
            video.json()
                .put("uploader", video.author)
                .put("webpage_url", video.link)
                .put("media_file", name)
                .put("server_scope", auth.owner)
                .put("server_id", video.id)
                .toString()
        )
        // The staging folder, holding the media file and its info JSON, is handed to the library
        // under the video's offline id.
        VideoLibrary.commit(staging, video.offlineId)
    }

    /** "video.mp4" or "audio.m4a" style names, as the phone library expects. */
    private fun mediaFileName(video: ServerVideo): String = if (video.mediaType == "audio") {
        "audio." + when (video.mime) {
            "audio/mpeg" -> "mp3"
            "audio/ogg" -> "ogg"
            "audio/opus" -> "opus"
            "audio/webm" -> "webm"
            "audio/flac" -> "flac"
            "audio/wav", "audio/x-wav" -> "wav"
            "audio/mp4", "audio/m4a", "audio/x-m4a" -> "m4a"
            else -> "bin"
        }
    } else {
        "video." + when (video.mime) {
            "video/webm" -> "webm"
            "video/x-matroska" -> "mkv"
            else -> "mp4"
        }
    }

    /**
     * CHANNEL and NOTIFICATION serve as the channel id, the notification id and both PendingIntent
     * request codes.
     */
    private companion object {
        const val CHANNEL = "server-transfer"
        const val NOTIFICATION = 1508
    }
}
