/*
 * Keeps the list of pending downloads as a StateFlow and mirrors it into a JSON journal, so the
 * queue survives restarts. init must run first: it sets the journal and incoming directory and
 * reloads entries, dropping broken ones and ones already in VideoLibrary. Public mutators run
 * under the object's monitor, replace the whole list and then call persist. record limits writes
 * to one per second unless forced. preparePreview fetches preview data on an IO scope and applies
 * it under the same lock, while nextQueued, claim and prioritize use the list order as the queue
 * order.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import android.os.SystemClock
import android.util.AtomicFile
import android.util.Log
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

object PendingDownloads {
    /**
     * AtomicFile keeps the previous journal readable if a write is interrupted; persist commits or
     * rolls back through it.
     */
    private lateinit var journal: AtomicFile
    private lateinit var directory: File
    /**
     * The list order is the queue order: nextQueued takes the first runnable entry and prioritize
     * moves one to the front.
     */
    private val states = MutableStateFlow<List<DownloadState>>(emptyList())
    val entries: StateFlow<List<DownloadState>> = states.asStateFlow()
    /**
     * Only set after a successful finishWrite, so a failed write leaves the one-second throttle in
     * record open.
     */
    private var lastWrite = 0L
    private val previewScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Concurrent set of ids with a preview load in flight; add returning false makes a second
     * request for the same id return early.
     */
    private val previewsLoading = ConcurrentHashMap.newKeySet<String>()

    @Synchronized
    fun init(context: Context) {
        journal = AtomicFile(File(context.filesDir, "pending-downloads.json"))
        directory = File(context.filesDir, "youtube-incoming").apply { mkdirs() }
        // Any failure reading or parsing the whole file, such as a missing journal, yields an
        // empty list. distinctBy keeps the first of entries sharing a downloadId.
        states.value = runCatching {
            val array = JSONArray(journal.openRead().bufferedReader().use { it.readText() })
            (0 until array.length()).mapNotNull { index ->
                runCatching {
                    val item = array.getJSONObject(index)
                    val id = item.optString("id")
                    val storedSource = item.optString("source_url")
                    // Entries without a stored URL are rebuilt from the id; an entry is discarded
                    // when no link results or the link's storageId no longer equals the stored id.
                    val source = if (storedSource.isBlank()) DownloadLink.fromStorageId(id)
                    else DownloadLink.normalize(storedSource)
                    if (source == null || source.storageId != id) return@runCatching null
                    val audioOnly = item.optBoolean("audio_only")
                    // A stored login requirement is only honoured for YouTube sources.
                    val youtubeLoginRequired = source.isYoutube &&
                        item.optBoolean("youtube_login_required", false)
                    // Audio-only entries are kept in the library under an "audio_" prefix.
                    val storageId = if (audioOnly) "audio_$id" else id
                    // An entry whose download already reached the library is dropped from the
                    // queue.
                    if (VideoLibrary.contains(storageId)) return@runCatching null
                    // busy is not restored, so an entry saved as running reloads as queued.
                    // Progress is clamped to 0..100, and login-blocked entries load with error set
                    // and neither queued nor waiting. Non-YouTube format choices are re-parsed to
                    // fit the source.
                    DownloadState(
                        title = item.optString("title"),
                        sourceUrl = if (storedSource.isBlank()) "" else source.url,
                        previewPath = if (source.isYoutube) YoutubePreview.image(context, id)?.absolutePath.orEmpty() else "",
                        progress = item.optDouble("progress", 0.0).toFloat().coerceIn(0f, 100f),
                        error = youtubeLoginRequired || item.optBoolean("error"),
                        message = item.optString("message"),
                        formatChoice = item.optString("format_choice").let { storedChoice ->
                            if (source.isYoutube) storedChoice
                            else DownloadOptions.parse(storedChoice).forSource(source).json()
                        },
                        audioOnly = audioOnly,
                        queued = !youtubeLoginRequired && (item.optBoolean("queued") || item.optBoolean("running")),
                        waitingNetwork = !youtubeLoginRequired && item.optBoolean("waiting_network"),
                        youtubeLoginRequired = youtubeLoginRequired,
                        videoId = id,
                    )
                }.getOrNull()
            }.distinctBy { it.downloadId }
        }.getOrDefault(emptyList())
        // Rewrites the journal at once so dropped and normalized entries are not read back next
        // time.
        persist()
    }

    /**
     * Replaces the entry with the same downloadId in place, or appends a new one. States without a
     * source link, or whose link storageId differs from videoId, are ignored.
     */
    @Synchronized fun record(state: DownloadState, force: Boolean = false) {
        val source = state.sourceLink ?: return
        if (source.storageId != state.videoId) return
        // For non-YouTube sources the login flag is cleared, the URL is normalized and the format
        // choice is re-fit to the source.
        val sanitized = if (source.isYoutube) state else state.copy(
            formatChoice = DownloadOptions.parse(state.formatChoice).forSource(source).json(),
            youtubeLoginRequired = false,
            sourceUrl = source.url,
        )
        // A login-blocked entry is forced out of busy, queued and waiting and marked as an error,
        // so nextQueued and claim skip it.
        val normalized = if (sanitized.youtubeLoginRequired) {
            sanitized.copy(busy = false, queued = false, waitingNetwork = false, error = true)
        } else sanitized
        val index = states.value.indexOfFirst { it.downloadId == normalized.downloadId }
        val updated = if (index < 0) states.value + normalized
        else states.value.toMutableList().also { it[index] = normalized }
        states.value = updated
        // Progress updates are throttled. After a write at time t, records before t+1000 ms stay
        // in memory only and reach disk with the next write. Callers pass force for state changes
        // that must not be lost.
        if (force || SystemClock.elapsedRealtime() - lastWrite > 1000L) persist()
    }

    /**
     * Queues a single URL. Returns true when it was accepted into the queue.
     */
    fun enqueue(
        context: Context,
        url: String,
        options: DownloadOptions,
        youtubeLoginVerified: Boolean = false,
        anonymousChoiceConfirmed: Boolean = false,
    ): Boolean = enqueueAll(
        context,
        listOf(url),
        options,
        youtubeLoginVerified,
        anonymousChoiceConfirmed,
    ) > 0

    /**
     * Returns how many URLs were accepted. State and journal change only when at least one was.
     */
    @Synchronized
    fun enqueueAll(
        context: Context,
        urls: List<String>,
        options: DownloadOptions,
        youtubeLoginVerified: Boolean = false,
        anonymousChoiceConfirmed: Boolean = false,
    ): Int {
        val settings = SealDownloadSettings.read(context)
        // Previews are skipped when disabled or when a proxy is configured.
        val previewsEnabled = !settings.disablePreview && settings.proxy.isBlank()
        // toMutableMap keeps insertion order, so existing entries keep their queue positions and
        // new ones go to the end.
        val current = states.value.associateBy { it.downloadId }.toMutableMap()
        // Stops two URLs in one call that map to the same storageId from being counted twice.
        val accepted = linkedSetOf<String>()
        urls.forEach { source ->
            val link = DownloadLink.normalize(source) ?: return@forEach
            val requestOptions = options.forSource(link)
            // An entry blocked on login may only be re-queued with a verified login or an
            // anonymous choice that does not need the YouTube session.
            val reusableLogin = youtubeLoginVerified ||
                anonymousChoiceConfirmed && !requestOptions.usesYoutubeSession
            // This id is used for the library check and also as the key into current, which is
            // keyed by downloadId.
            val storageId = requestOptions.storageId(link.storageId)
            if (storageId in accepted || VideoLibrary.contains(storageId)) return@forEach
            val existing = current[storageId]
            // Busy entries are never touched. Since && binds tighter than ||, a login-blocked
            // entry is skipped only when reusableLogin is false.
            if (existing?.busy == true || existing?.youtubeLoginRequired == true && !reusableLogin) return@forEach
            accepted += storageId
            // An existing entry keeps its title, preview and progress, and only its queue fields
            // are overwritten. A new one takes its title from the YouTube preview cache or a
            // generic label.
            current[storageId] = (existing ?: DownloadState(
                videoId = link.storageId,
                title = when {
                    link.isYoutube -> YoutubePreview.title(context, link.storageId)
                    requestOptions.audioOnly -> "Аудио"
                    else -> "Видео"
                },
                previewPath = if (previewsEnabled && link.isYoutube) {
                    YoutubePreview.image(context, link.storageId)?.absolutePath.orEmpty()
                } else "",
                audioOnly = requestOptions.audioOnly,
            )).copy(
                queued = true,
                waitingNetwork = false,
                error = false,
                youtubeLoginRequired = false,
                sourceUrl = link.url,
                formatChoice = requestOptions.json(),
                message = "В очереди",
            )
        }
        // Nothing accepted: the list and journal stay as they were.
        if (accepted.isEmpty()) return 0
        states.value = current.values.toList()
        persist()
        // Login targets are cleared only for the ids accepted here, after the journal holds them.
        YoutubeLoginTargets.clearForDownloads(context, accepted)
        return accepted.size
    }

    /**
     * Does nothing for an id TorrentProtocol rejects, when previews are disabled, a proxy is set
     * or the network is not allowed, or while a load for the id is already running.
     */
    fun preparePreview(context: Context, id: String) {
        val settings = SealDownloadSettings.read(context)
        if (!TorrentProtocol.validId(id) || settings.disablePreview ||
            settings.proxy.isNotBlank() ||
            !settings.allowsCurrentNetwork(context) || !previewsLoading.add(id)) return
        // The coroutine holds the application context rather than the caller's, which may be
        // short-lived.
        val applicationContext = context.applicationContext
        previewScope.launch {
            try {
                // Both loads run outside the lock; only the state update below takes the object's
                // monitor, the same one the @Synchronized methods use.
                val preview = YoutubePreview.loadImage(applicationContext, id)
                val title = YoutubePreview.loadTitle(applicationContext, id)
                synchronized(PendingDownloads) {
                    // Updates every entry with this videoId, so audio and video variants share the
                    // result. A null image or blank title keeps the old value.
                    states.value = states.value.map { state ->
                        if (state.videoId != id) state else state.copy(
                            previewPath = preview?.absolutePath ?: state.previewPath,
                            title = title.ifBlank { state.title },
                        )
                    }
                    persist()
                }
            } finally {
                // Runs even when a load throws, so a later call can retry this id.
                previewsLoading.remove(id)
            }
        }
    }

    @Synchronized fun nextQueued(): DownloadState? =
        states.value.firstOrNull { it.queued && !it.busy && !it.error && !it.youtubeLoginRequired }

    /**
     * Uses the same filter as nextQueued but for one id, then marks it busy with a forced write so
     * a restart reloads it as queued.
     */
    @Synchronized fun claim(id: String): DownloadState? {
        val state = states.value.firstOrNull {
            it.downloadId == id && it.queued && !it.busy && !it.error && !it.youtubeLoginRequired
        } ?: return null
        // Already in the library: the entry and its partial files are removed instead of being
        // started.
        if (VideoLibrary.contains(id)) {
            // Already present in the library; drop the redundant request.
            remove(id)
            return null
        }
        return state.copy(
            busy = true,
            queued = false,
            waitingNetwork = false,
        ).also { record(it, true) }
    }

    /**
     * Busy entries cannot be paused. A login-blocked entry keeps its explanatory message.
     */
    @Synchronized fun pause(id: String) {
        states.value.firstOrNull { it.downloadId == id && !it.busy }?.let {
            record(
                it.copy(
                    queued = false,
                    waitingNetwork = false,
                    message = if (it.youtubeLoginRequired) it.message else "Загрузка приостановлена",
                ),
                true,
            )
        }
    }

    /**
     * With prn null every idle entry is paused. Otherwise only entries whose
     * PrnAccess.isRestricted result equals prn are paused.
     */
    @Synchronized fun pauseAll(prn: Boolean? = null) {
        states.value = states.value.map {
            if (it.busy || prn != null && PrnAccess.isRestricted(it) != prn) it
            else it.copy(queued = false, waitingNetwork = false, message = if (it.youtubeLoginRequired) it.message else "Загрузка приостановлена")
        }
        persist()
    }

    /**
     * Clears errors on resumed entries but leaves busy and login-blocked ones as they are.
     */
    @Synchronized fun resumeAll(prn: Boolean? = null) {
        states.value = states.value.map {
            if (it.busy || it.youtubeLoginRequired ||
                prn != null && PrnAccess.isRestricted(it) != prn
            ) it else it.copy(queued = true, waitingNetwork = false, error = false, message = "В очереди")
        }
        persist()
    }

    /**
     * Only an idle, queued, unblocked entry can move; it goes to the front so nextQueued returns
     * it next.
     */
    @Synchronized fun prioritize(id: String) {
        val requested = states.value.firstOrNull {
            it.downloadId == id && !it.busy && it.queued && !it.youtubeLoginRequired
        } ?: return
        val reordered = listOf(requested) + states.value.filterNot { it.downloadId == id }
        states.value = reordered
        persist()
    }

    /**
     * The entry is removed whatever the id, but its incoming directory is deleted only when the id
     * passes validId.
     */
    @Synchronized fun remove(id: String) {
        states.value = states.value.filterNot { it.downloadId == id }
        persist()
        if (validId(id)) File(directory, id).deleteRecursively()
    }

    /**
     * Removes an idle entry together with its partial files. Inside a torrent folder that
     * also holds other directories only this entry's part is deleted, otherwise the whole
     * torrent folder goes. Returns false when the entry is busy or queued or a deletion fails.
     */
    @Synchronized fun discard(id: String): Boolean {
        val state = states.value.firstOrNull { it.downloadId == id } ?: return false
        if (state.busy || state.queued || !validId(id)) return false
        // If the incoming directory exists and cannot be deleted, the call stops with the entry
        // still listed.
        if (File(directory, id).run { exists() && !deleteRecursively() }) return false
        // Sibling of the incoming directory. Only subfolders named by exactly 40 hex characters
        // are scanned.
        val protectedRoot = File(directory.parentFile, "torrent-downloads")
        protectedRoot.listFiles { candidate -> candidate.name.matches(Regex("[a-fA-F0-9]{40}")) }
            ?.forEach { root ->
                val part = File(root, id)
                if (part.isDirectory) {
                    // If root also holds another directory, say other beside id, only root/id is
                    // deleted. If id is its only directory, the whole root goes.
                    val target = if ((root.listFiles() ?: emptyArray()).any { it.isDirectory && it.name != id }) part
                    else root
                    if (!target.deleteRecursively()) return false
                }
            }
        // Reached only after every deletion succeeded, so a failure leaves the entry for a retry.
        remove(id)
        return true
    }

    private fun validId(id: String) = DownloadLink.validStorageId(id)

    /**
     * Serializes the whole list, truncating titles to 300 and messages to 1200 characters.
     * Failures are logged, not thrown.
     */
    private fun persist(): Any = runCatching {
        val array = JSONArray()
        states.value.forEach {
            array.put(
                JSONObject()
                    .put("id", it.videoId)
                    .put("source_url", it.sourceUrl)
                    .put("title", it.title.take(300))
                    .put("progress", it.progress)
                    .put("error", it.error)
                    .put("message", it.message.take(1200))
                    .put("format_choice", it.formatChoice)
                    .put("audio_only", it.audioOnly)
                    .put("queued", it.queued)
                    .put("running", it.busy)
                    .put("waiting_network", it.waitingNetwork)
                    .put("youtube_login_required", it.youtubeLoginRequired),
            )
        }
        // Writes go to a new file: finishWrite commits it, and failWrite discards it, leaving the
        // old journal intact.
        val output = journal.startWrite()
        try {
            output.write(array.toString().toByteArray())
            journal.finishWrite(output)
            // Successful writes only restart the throttle window used by record.
            lastWrite = SystemClock.elapsedRealtime()
        } catch (error: Exception) {
            journal.failWrite(output)
            throw error
        }
    }.getOrElse { Log.w("PendingDownloads", "Could not save download journal", it) }
}
