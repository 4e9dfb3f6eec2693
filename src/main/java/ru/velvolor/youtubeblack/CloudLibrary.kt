/*
 * Keeps the signed-in user's server video library in memory flows and on disk, and hands uploads,
 * downloads and cancellation to a transfer service. init must run first, because credentials,
 * directory and every request use the context it stores. credentials builds a login from the
 * stored account and caches it for each value of the account change counter. Each refresh captures
 * that login and checks matches again after each page and before publishing, so results that
 * belong to a previous account are dropped. Two refreshes page through the same server list: one
 * keeps restricted videos in prnCatalogue and the other keeps the rest in catalogue.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import android.content.Intent

import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock

import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns the value unchanged only when it is empty, or when it has up to 96 letters, digits,
 * underscores or hyphens followed by a colon and one of three suffixes. Anything else becomes
 * empty: abc_1:main is kept, abc:other is not, and a 200-character string fails the length test
 * before the regex runs.
 */
fun knownAudioKey(value: String): String =
    if (value.length <= 128 && (value.isEmpty() || value.matches(Regex("""[A-Za-z0-9_-]{0,96}:(original|description|main)"""))))
        value
    else ""

/**
 * Returns the text after the prefix only when it is exactly what UUID.toString would print for it.
 * Uppercase hex, which fromString accepts but toString prints in lowercase, gives null, and so
 * does any text that fromString cannot parse.
 */
fun commentVideoDerivedId(value: String): String? {
    if (!value.startsWith("urn:youtubeblack:derived:")) return null
    val candidate = value.removePrefix("urn:youtubeblack:derived:")
    return candidate.takeIf {
        runCatching { UUID.fromString(it).toString() == it }.getOrDefault(false)
    }
}

object CloudLibrary {
    /**
     * SupervisorJob stops one failed refresh or cache trim from cancelling the other coroutines
     * launched here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Held for the whole of refreshNow, so two catalogue refreshes cannot interleave their pages
     * or their file writes.
     */
    internal val mutex = Mutex()
    /**
     * Limits thumbnail downloads to two at a time.
     */
    internal val previews = Semaphore(2)

    val catalogue = MutableStateFlow(ServerCatalogue())
    val prnCatalogue = MutableStateFlow(ServerCatalogue())
    private val prnMutex = Mutex()
    val transfer = MutableStateFlow(DownloadState())

    internal lateinit var context: Context

    @Volatile internal var refreshJob: Job? = null
    @Volatile internal var prnRefreshJob: Job? = null

    private var credentialVersion = -1L
    private var cachedCredentials: CloudCredentials? = null

    @Synchronized
    fun init(value: Context) {
        // Once per process: a second run would start another credentials collector and reload the
        // transfer journal over a running transfer.
        if (this::context.isInitialized) return
        this.context = value.applicationContext
        scope.launch { trimThumbnailCache() }
        PendingServerTransfers.init(this.context)
        ServerTransferQueue.init(this.context)
        synchronized(this) {
            credentialVersion = -1L
            cachedCredentials = null
        }
        scope.launch { observeCredentials() }
    }

    @Synchronized
    fun credentials(): CloudCredentials? {
        // The account change counter decides freshness: while it equals the cached version, the
        // last result is returned without reading storage, and -1 forces the first read.
        val version = Account.changes.value
        if (version == credentialVersion) return cachedCredentials

        val origin = ServerProfiles.active(context)
        val state = origin?.let { Account(context, origin = it).load() }
        // A login counts only with an active profile, an id that parses to a positive Long and a
        // non-empty token; an id of 0 or abc gives null.
        val userId = state?.optJSONObject("profile")?.optString("telegram_id").orEmpty()
        val token = state?.optString("token").orEmpty()
        val value = if (
            origin != null &&
            userId.toLongOrNull()?.takeIf { it > 0 } != null &&
            token.isNotEmpty()
        ) {
            CloudCredentials(uid = userId, token = token, origin = origin)
        } else {
            null
        }

        // Only cache the result if the account did not change while it was being read
        if (version == Account.changes.value) {
            cachedCredentials = value
            credentialVersion = version
        }
        return value
    }

    fun directory(owner: String): File {
        // Rejects an owner that ServerAddress does not accept before it becomes part of a path.
        require(ServerAddress.validOwner(owner))
        return File(context.filesDir, "server-library/$owner").apply { mkdirs() }
    }

    fun matches(auth: CloudCredentials): Boolean = credentials() == auth

    fun invalidate(auth: CloudCredentials) {
        val account = Account(context, origin = auth.origin)
        // Clears the account only if it still holds this token, so a failed old request cannot
        // sign out a newer login.
        if (account.load().optString("token") == auth.token) account.clear()
    }

    suspend fun json(
        auth: CloudCredentials, path: String, body: JSONObject? = null,
        timeout: Int = 20_000
    ): JSONObject {
        val account = Account(context, origin = auth.origin)
        val (code, json) = account.request(path, body, auth.token, timeout)
        // A status outside 2xx throws ServerApiException with the server's error text, or a
        // fallback that includes the code. A 401 first clears the stored login, so later
        // credentials calls return null.
        if (code !in 200..299) {
            if (code == 401) invalidate(auth)
            throw ServerApiException(
                code,
                json.optString("error").ifBlank { "Сервер недоступен ($code)" }
            )
        }
        return json
    }

    @Synchronized
    fun refresh() {
        // Cancels the running refresh before launching the next one; the synchronized lock keeps
        // two callers from both launching and losing a job reference.
        refreshJob?.cancel()
        refreshJob = scope.launch { refreshNow() }
    }

    @Synchronized
    fun refreshPrn() {
        prnRefreshJob?.cancel()
        prnRefreshJob = scope.launch { refreshPrnNow() }
    }

    /**
     * Pages like refreshNow, but keeps only restricted videos and requires PrnAccess before the
     * first page and whenever canUseNow turns false. It also starts from an empty loading
     * catalogue instead of keeping the old items.
     */
    suspend fun refreshPrnNow() {
        val auth = credentials() ?: return
        prnMutex.withLock {
            if (!matches(auth)) return
            prnCatalogue.value = ServerCatalogue(owner = auth.owner, loading = true)
            try {
                PrnAccess.requireAccess()
                val loaded = mutableListOf<ServerVideo>()
                var shown = 0L
                do {
                    if (!PrnAccess.canUseNow()) PrnAccess.requireAccess()
                    val response = json(
                        auth,
                        "/api/mobile/videos?section=prn&limit=100${if (shown > 0) "&before=$shown" else ""}"
                    )
                    val array = response.getJSONArray("videos")
                    for (i in 0 until array.length()) {
                        val video = ServerVideo.parse(auth.owner, array.getJSONObject(i), auth.origin)
                        if (PrnAccess.isRestricted(video)) loaded += video
                    }
                    val next = if (response.isNull("next_cursor")) 0L else response.getLong("next_cursor")
                    // Pages are requested with before=shown, so the cursors must strictly fall:
                    // after 500 the next must be below 500, or 0 to stop. A repeated cursor, or
                    // more than 200,000 videos, fails here and lands in the catch below.
                    require(next == 0L || shown == 0L || next < shown)
                    require(loaded.size <= 200_000)
                    shown = next
                } while (shown > 0 && matches(auth))

                // Publishes only if the account is unchanged and access is still usable when
                // paging ends.
                if (matches(auth) && PrnAccess.canUseNow()) {
                    prnCatalogue.value = ServerCatalogue(auth.owner, loaded)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (matches(auth)) {
                    // An access error shows its own message and other failures show a generic one;
                    // nothing is shown if the account changed.
                    val message = if (error is PrnAccessRequiredException) {
                        error.message.orEmpty()
                    } else {
                        "Не удалось обновить раздел"
                    }
                    prnCatalogue.value = ServerCatalogue(
                        owner = auth.owner, error = message
                    )
                }
            } finally {
                // Runs on success, failure and cancellation, so this owner's loading flag is reset
                // on every exit.
                clearOwner(prnCatalogue, auth.owner)
            }
        }
    }

    suspend fun refreshNow() {
        val auth = credentials() ?: return
        mutex.withLock {
            try {
                if (!matches(auth)) return
                var current: ServerCatalogue
                // Compare-and-set loop that retries if another writer changes the flow between the
                // read and the write. For the same owner, the old items stay visible with loading
                // set and the error cleared; another owner's catalogue is replaced by an empty
                // loading one.
                do {
                    current = catalogue.value
                } while (!catalogue.compareAndSet(
                        current,
                        if (current.owner == auth.owner) {
                            current.copy(loading = true, error = "")
                        } else {
                            ServerCatalogue(owner = auth.owner, loading = true)
                        }
                    )
                )
                val loaded = mutableListOf<ServerVideo>()
                var shown = 0L
                do {
                    val response = json(auth, "/api/mobile/videos?limit=100${if (shown > 0) "&before=$shown" else ""}")
                    val array = response.getJSONArray("videos")
                    for (i in 0 until array.length()) {
                        val video = ServerVideo.parse(auth.owner, array.getJSONObject(i), auth.origin)
                        if (!PrnAccess.isRestricted(video)) {
                            loaded += video
                        }
                    }
                    val next = if (response.isNull("next_cursor")) 0L else response.getLong("next_cursor")
                    require(next == 0L || shown == 0L || next < shown) { "Некорректная страница библиотеки" }
                    require(loaded.size <= 200_000) { "Слишком большая библиотека" }
                    shown = next
                } while (shown > 0 && matches(auth))

                if (matches(auth)) {
                    val staging = JSONArray().apply {
                        // Saved entries store added divided by 1000, so 5000 is written as 5.
                        loaded.forEach { put(it.json().put("added", it.added / 1000)) }
                    }
                    val file = File(directory(auth.owner), "catalog.json")
                    val temporary = File(directory(auth.owner), "catalog.tmp")
                    // Write to a temporary file first so the catalog is replaced atomically
                    temporary.writeText(staging.toString())
                    // A failed rename throws through check and is handled like any other refresh
                    // failure.
                    check(temporary.renameTo(file))
                    catalogue.value = ServerCatalogue(auth.owner, loaded)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // Keeps the current items, clears loading and sets an error message, but only
                // while the account is unchanged.
                if (matches(auth)) {
                    var current: ServerCatalogue
                    do {
                        current = catalogue.value
                    } while (!catalogue.compareAndSet(
                            current,
                            current.copy(
                                loading = false, error = "Не удалось обновить"
                            )
                        )
                    )
                }
            } finally {
                clearOwner(catalogue, auth.owner)
            }
        }
    }

    suspend fun thumbnail(video: ServerVideo): File? =
        withContext(Dispatchers.IO) { thumbnailFile(video) }

    suspend fun shareUrl(video: ServerVideo): String =
        withContext(Dispatchers.IO) { shareUrlText(video) }

    suspend fun deleteServer(video: ServerVideo): Unit =
        withContext(Dispatchers.IO) { deleteServerVideo(video) }

    /**
     * Only puts an Intent on ServerTransferQueue; a download carries the video as JSON text
     * together with its owner.
     */
    fun startUpload(video: LocalVideo) = start(
        Intent(context, ServerTransferService::class.java)
            .setAction("upload")
            .putExtra("local_id", video.id)
    )

    fun startOffline(video: ServerVideo) = start(
        Intent(context, ServerTransferService::class.java)
            .setAction("download")
            .putExtra("server_video", video.json().toString())
            .putExtra("owner", video.owner)
    )

    private fun start(intent: Intent) {
        // A missing login or a failed enqueue is reported through the transfer flow rather than
        // thrown.
        val auth = credentials()
            ?: return run {
                transfer.value = DownloadState(
                    false, 0f, "Войдите через Telegram в настройках", true
                )
            }
        runCatching { ServerTransferQueue.enqueue(auth, intent) }
            .onFailure {
                transfer.value = DownloadState(
                    false, 0f,
                    "Не удалось добавить передачу. ${it.message.orEmpty()}",
                    true
                )
            }
    }

    fun cancel() {
        // Cancel goes straight to the service and skips ServerTransferQueue.
        context.startService(
            Intent(context, ServerTransferService::class.java)
                .setAction("cancel")
        )
    }

    // Clears the refreshing flag if the catalogue still belongs to the given owner
    private fun clearOwner(flow: MutableStateFlow<ServerCatalogue>, owner: String) {
        // If another owner's catalogue has replaced this one in the meantime, the same value is
        // written back and it stays untouched.
        var current: ServerCatalogue
        do {
            current = flow.value
        } while (!flow.compareAndSet(
                current,
                if (current.owner == owner) current.copy(loading = false) else current
            ))
    }
}
