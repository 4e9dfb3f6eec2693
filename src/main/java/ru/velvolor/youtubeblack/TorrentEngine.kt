/*
 * Runs one shared libtorrent session that downloads videos offered by peers and seeds locally
 * published ones. The session starts on demand and stops once there is no download lease and
 * seeding is off. start builds the session under the lifecycle mutex and counts leases. enable,
 * disable and setSeedingAllowed change seeding state and reapply the upload policy that opens or
 * closes unchoke slots. download finds offers through PeerNetwork, connects to the chosen peers
 * through local proxy ports, checks the finished file's SHA-256 and commits it to VideoLibrary.
 * announce republishes seeded metadata through PeerNetwork, throttled per id by lastAnnounced.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.StatFs
import android.os.SystemClock
import android.util.Base64
import com.frostwire.jlibtorrent.SessionManager
import com.frostwire.jlibtorrent.SessionParams
import com.frostwire.jlibtorrent.SettingsPack
import com.frostwire.jlibtorrent.TcpEndpoint
import com.frostwire.jlibtorrent.TorrentHandle
import com.frostwire.jlibtorrent.TorrentInfo
import com.frostwire.jlibtorrent.TorrentStatus
import com.frostwire.jlibtorrent.swig.settings_pack
import com.frostwire.jlibtorrent.swig.torrent_flags_t
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

/**
 * Управление жизненным циклом встроенной BitTorrent-сессии.
 *
 * Сессия живёт, пока есть активное скачивание или включена раздача. Порт выбирается случайно
 * один раз и сохраняется; DHT/LSD отключаются только тестовым overlay в отладочной сборке.
 */
object TorrentEngine {
    /**
     * Serializes start, enable, disable, stopIfIdle and setSeedingAllowed, so the session, seeding
     * and seedGeneration change together. Mutex is not reentrant, which is why disable calls
     * stopIfIdle only after its own locked block ends.
     */
    internal val lifecycle = Mutex()
    /**
     * Non-null only from a successful start until stopIfIdle clears it. Readers outside the lock
     * may see null at any moment, so each use goes through a safe call.
     */
    @Volatile private var session: SessionManager? = null
    /**
     * Number of active download leases. start adds one per downloadLease=true call and undoes it
     * itself if PeerNetwork fails to start. stopIfIdle stops the session only when this is zero or
     * below.
     */
    @Volatile internal var downloads = 0
    @Volatile internal var seeding = false
    /**
     * Incremented by every enable call. publish and disable compare against it, so work tied to an
     * older enable is ignored. Example: enable returns 3, a later enable returns 4, and then
     * disable(3) does nothing.
     */
    internal var seedGeneration = 0
    internal val seeds = ConcurrentHashMap<String, Published>()
    /**
     * Application context remembered by start, so setSeedingAllowed can resume the relay without a
     * caller-supplied context.
     */
    internal var app: Context? = null
    /**
     * Maps each id to the elapsedRealtime of its last announce. Clearing it makes every seed
     * eligible again on the next announce call.
     */
    private val lastAnnounced = ConcurrentHashMap<String, Long>()
    @Volatile private var torrentPort = 0
    /**
     * The user's permission to upload, kept separate from seeding. Upload slots open only when
     * both are true.
     */
    @Volatile private var seedAllowed = true
    /**
     * 2 shl 20 is 2,097,152 bytes per second. setUploadLimit changes this value and uploadPolicy
     * reapplies it.
     */
    @Volatile private var policyUploadLimit = 2 shl 20

    /**
     * The lease is counted before the early return, so each downloadLease=true call adds exactly
     * one lease even when a session already exists.
     */
    suspend fun start(context: Context, downloadLease: Boolean = false): SessionManager = lifecycle.withLock {
        if (downloadLease) downloads += 1
        session?.let { return@withLock it }
        app = context.applicationContext
        val prefs = context.getSharedPreferences("torrent", Context.MODE_PRIVATE)
        // Порт выбирается один раз и сохраняется между запусками.
        val port = prefs.getInt("port", 0).takeIf { it in 49152..65534 }
            ?: Random.nextInt(49152, 64001).also { prefs.edit().putInt("port", it).apply() }
        // A stored port outside 49152..65534, including the default 0, is replaced by a random one
        // from 49152..64000 and saved. nextInt excludes its upper bound of 64001.
        torrentPort = port
        // Test overrides from preferences are read only when the app is debuggable. Release builds
        // use empty strings instead.
        val debug = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        val settings = SettingsPack().apply {
            setEnableDht(true)
            setEnableLsd(true)
            val testConfig = if (debug) {
                // Hermetic E2E overlay may disable Internet peer sources, never user builds.
                prefs.getString("overlay_test", "{}").orEmpty()
            } else ""
            // This is a plain substring test on the JSON text. Only the exact spelling
            // "local":true, with no spaces, turns DHT and LSD off.
            if (testConfig.contains("\"local\":true")) {
                setEnableDht(false)
                setEnableLsd(false)
            }
            // Listens on every IPv4 and IPv6 interface at the same port.
            setString(
                settings_pack.string_types.listen_interfaces.swigValue(),
                "0.0.0.0:$port,[::]:$port",
            )
            setBoolean(settings_pack.bool_types.enable_upnp.swigValue(), true)
            setBoolean(settings_pack.bool_types.enable_natpmp.swigValue(), true)
            setBoolean(settings_pack.bool_types.enable_incoming_utp.swigValue(), true)
            setBoolean(settings_pack.bool_types.enable_outgoing_utp.swigValue(), true)
            // Все пиры приходят через локальные прокси с одного адреса 127.0.0.1.
            setBoolean(settings_pack.bool_types.allow_multiple_connections_per_ip.swigValue(), true)
            // min_reconnect_time is in seconds, so a failed peer may be retried after 3 s.
            setInteger(settings_pack.int_types.min_reconnect_time.swigValue(), 3)
            connectionsLimit(80)
            activeSeeds(1000)
            activeDhtLimit(1000)
            activeLimit(1001)
            // Starts at the same 2 MiB/s as the policyUploadLimit default. uploadPolicy later
            // reapplies whatever limit is current.
            uploadRateLimit(2 shl 20)
            // Слоты отдачи закрыты, пока uploadPolicy не разрешит раздачу.
            setInteger(settings_pack.int_types.choking_algorithm.swigValue(),
                settings_pack.choking_algorithm_t.fixed_slots_choker.swigValue())
            // With fixed_slots_choker and zero regular and optimistic slots, no peer gets
            // unchoked. An allowed-fast set of 0 also offers choked peers no pieces. Uploading
            // therefore stays off until uploadPolicy sets 8 and 1.
            setInteger(settings_pack.int_types.unchoke_slots_limit.swigValue(), 0)
            setInteger(settings_pack.int_types.num_optimistic_unchoke_slots.swigValue(), 0)
            setInteger(settings_pack.int_types.allowed_fast_set_size.swigValue(), 0)
            // Torrent metadata from peers is capped at 2 MiB, the same size limit parseOffer puts
            // on offered torrent files.
            setInteger(settings_pack.int_types.max_metadata_size.swigValue(), 2 shl 20)
            // Синтетический bootstrap для локальных DHT-тестов; в релизных сборках всегда пустой.
            val bootstrap = if (debug) prefs.getString("test_bootstrap", "").orEmpty() else ""
            // When a test bootstrap is given, the DHT checks on routing and search IPs, node-ID
            // enforcement and dark-internet filtering are all turned off.
            if (bootstrap.isNotEmpty()) {
                setDhtBootstrapNodes(bootstrap)
                setBoolean(settings_pack.bool_types.dht_restrict_routing_ips.swigValue(), false)
                setBoolean(settings_pack.bool_types.dht_restrict_search_ips.swigValue(), false)
                setBoolean(settings_pack.bool_types.dht_enforce_node_id.swigValue(), false)
                setBoolean(settings_pack.bool_types.dht_ignore_dark_internet.swigValue(), false)
            }
        }
        val stateFile = java.io.File(context.filesDir, "dht.state")
        // Сохранённое состояние DHT не используется вместе с тестовым bootstrap.
        val sessionParams = if (stateFile.isFile && prefs.getString("test_bootstrap", "").isNullOrEmpty()) {
            runCatching { SessionParams(stateFile) }.getOrDefault(SessionParams())
        } else SessionParams()
        sessionParams.setSettings(settings)
        val created = SessionManager().also { manager -> manager.start(sessionParams) }
        // If PeerNetwork fails to start, the new session is stopped and this call's lease is
        // undone. session is assigned only after this step succeeds, so a failure leaves no
        // session behind.
        try {
            // PeerNetwork receives the port libtorrent actually bound, not the requested value.
            PeerNetwork.start(context, created.swig().listen_port())
        } catch (failure: Exception) {
            created.stop()
            if (downloadLease) downloads -= 1
            throw failure
        }
        session = created
        created
    }

    fun nodes(): Long = session?.dhtNodes() ?: 0L
    /** Фактический порт прослушивания (0 — сессия не запущена). */
    fun listenPort(): Int = session?.swig()?.listen_port() ?: 0

    /**
     * Loops because start releases the lock before the seeding block takes it. If stopIfIdle
     * cleared or replaced the session in between, the identity check fails and start runs again.
     * Returns the new generation, which the caller later passes to publish and disable.
     */
    suspend fun enable(context: Context): Int {
        while (true) {
            val manager = start(context)
            val enabled = lifecycle.withLock {
                // A session stopped between start and the lock is started again.
                if (session !== manager) return@withLock null
                // The generation rises even when seeding is already on, so a disable carrying the
                // previous generation becomes stale.
                seedGeneration += 1
                if (!seeding) {
                    seeding = true
                    // Uploads and the relay are switched on only when seeding changes from off to
                    // on, and only if seedAllowed.
                    uploadPolicy(manager, seedAllowed)
                    if (seedAllowed) {
                        PeerNetwork.resumeRelay(context)
                    }
                }
                seedGeneration
            }
            if (enabled != null) return enabled
        }
    }

    /** Готовит локальное видео к раздаче, если раздача этого поколения ещё включена. */
    suspend fun publish(context: Context, video: LocalVideo, generation: Int): Published? =
        withContext(Dispatchers.IO) {
            // Returns null without publishing when seeding is off or the generation is not
            // current. Example: publish(..., 3) after enable has already returned 4.
            if (!seeding || generation != seedGeneration) return@withContext null
            publishVideo(video, generation, context)
        }

    /**
     * For an unknown id, only the lastAnnounced and PeerNetwork steps have any effect. A known
     * torrent is also removed from the live session if it is found there.
     */
    fun unpublish(id: String) {
        seeds.remove(id)?.let { published ->
            session?.find(published.info)?.let { handle -> session?.remove(handle) }
        }
        lastAnnounced.remove(id)
        PeerNetwork.unpublish(id)
    }

    /**
     * Returns null when the id is not seeded, there is no session, the torrent is not in the
     * session, or the status call throws. status(true) requests a fresh status.
     */
    fun status(id: String): TorrentStatus? = seeds[id]?.let {
        runCatching { session?.find(it.info)?.status(true) }.getOrNull()
    }

    /**
     * Returns an empty string for ids that are not in seeds.
     */
    fun magnet(id: String): String = seeds[id]?.info?.makeMagnetUri().orEmpty()

    /**
     * Does nothing unless a session exists, seeding is on and seedAllowed is true.
     */
    fun announce() {
        if (session == null || !seeding || !seedAllowed) return
        // An id never announced counts as time 0. Example: with now=1,000,000 and a last announce
        // at 850,000, the gap of 150,000 ms is not over 180,000, so the id is skipped.
        val now = SystemClock.elapsedRealtime()
        // Каждую раздачу объявляем не чаще раза в 3 минуты и не больше 6 за вызов.
        seeds.keys
            .filter { (now - (lastAnnounced[it] ?: 0L)) > 180_000 }
            .take(6)
            .forEach { channelId ->
            val status = status(channelId) ?: return@forEach
            // Torrents not yet fully seeding are skipped without a timestamp, so they stay
            // eligible next time but still use up one of this call's six picks.
            if (!status.isSeeding) return@forEach
            val published = seeds[channelId] ?: return@forEach
            // The title and uploader are cut to 300 and 120 characters, matching the limits
            // parseOffer applies. The torrent file is Base64-encoded without line breaks.
            val payload = JSONObject()
                .put("id", channelId)
                .put("torrent", Base64.encodeToString(published.metadata, Base64.NO_WRAP))
                .put("title", published.title.take(300))
                .put("uploader", published.author.take(120))
                .put("duration", published.duration)
                .put("sha256", published.sha256)
                .put("height", published.height)
                .put("audio_key", published.audioKey)
            PeerNetwork.publish(channelId, payload.toString(), published.info.infoHashV1().toHex())
            // The timestamp is recorded only after PeerNetwork.publish returns without throwing.
            lastAnnounced[channelId] = now
        }
    }

    /**
     * Any failure yields null through runCatching, so one bad offer is dropped without aborting
     * download. Causes include bad JSON, an id mismatch, metadata over 2 MiB, an invalid torrent,
     * a validate exception or a malformed checksum.
     */
    private fun parseOffer(peer: String, raw: String, id: String): Offer? = runCatching {
        val json = JSONObject(raw)
        require(json.getString("id") == id)
        val bytes = Base64.decode(json.getString("torrent"), Base64.DEFAULT)
        require(bytes.size <= 2 shl 20)
        val info = TorrentInfo(bytes)
        TorrentProtocol.validate(info, id, bytes)
        val sha256 = json.getString("sha256")
        // The checksum must be exactly 64 lowercase hex characters. Uppercase is rejected, which
        // matches the lowercase digest download computes.
        require(Regex("[a-f0-9]{64}").matches(sha256))
        // A missing title falls back to the id. Duration is clamped to 0..604,800 seconds, which
        // is seven days.
        Offer(
            info,
            bytes,
            json.optString("title", id).take(300),
            json.optString("uploader").take(120),
            json.optLong("duration").coerceIn(0L, 604_800L),
            sha256,
            peer,
            json.optInt("height"),
            json.optString("audio_key"),
        )
    }.getOrNull()

    /**
     * Returns true only after the file is downloaded, hashed and committed. Returns false when no
     * offer matches or 45 s pass without progress. Throws on cancellation, low space, a torrent
     * error or a checksum mismatch. The lease taken by start is handed back in finally.
     */
    internal suspend fun download(
        context: Context,
        id: String,
        cancelled: () -> Boolean,
        options: DownloadOptions? = null,
        progress: (String, Float) -> Unit,
    ): Boolean {
        val manager = start(context, downloadLease = true)
        var handle: TorrentHandle? = null
        var infoHash: String? = null
        try {
            progress("Ищем копии в распределённой сети…", 0f)
            val found = PeerNetwork.discover(id, cancelled)
            if (cancelled()) throw CancellationException()
            // peer and body are read outside parseOffer's runCatching, so an entry missing either
            // field throws instead of being skipped.
            val offers = (0 until found.length()).mapNotNull { index ->
                val entry = found.getJSONObject(index)
                parseOffer(entry.getString("peer"), entry.getString("body"), id)
            }
            // Without options, every valid offer is accepted.
            val matching = if (options == null) offers else offers.filter {
                options.matchesPeer(it.height, it.audioKey)
            }
            if (matching.isEmpty()) return false
            // Берём торрент, который предлагает больше всего пиров.
            val groups = matching.groupBy { it.info.infoHashV1().toHex() }.values
                .sortedWith(TorrentEngineDownloadComparator())
            // Only the first group after sorting is used. Its first offer supplies the metadata,
            // title and checksum, while every offer in the group contributes a peer.
            val peers = groups.first()
            val offer = peers.first()
            infoHash = offer.info.infoHashV1().toHex()
            // Free space must exceed the torrent size plus 16 MiB (16,777,216 bytes). Example: a
            // 100 MiB video needs more than 116 MiB free.
            check(StatFs(context.filesDir.absolutePath).availableBytes > offer.info.totalSize() + (16L shl 20)) {
                "Недостаточно места для видео"
            }
            val downloadDir = java.io.File(context.filesDir, "torrent-downloads/" + offer.info.infoHashV1().toHex())
            downloadDir.mkdirs()
            // Каждый пир доступен через локальный прокси PeerNetwork.
            val endpoints = peers.map {
                TcpEndpoint("127.0.0.1", PeerNetwork.proxy(it.peer, offer.info.infoHashV1().toHex()))
            }
            manager.download(offer.info, downloadDir, null, null, endpoints, torrent_flags_t())
            progress("Подключаемся к раздаче BitTorrent…", 0f)
            var lastActivity = SystemClock.elapsedRealtime()
            var networkGeneration = PeerNetwork.generation.value
            // Starting at -1 makes the first status count as activity, even with 0 bytes done.
            var lastDone = -1L
            while (true) {
                // Смена или отсутствие сети не считаются простоем.
                if (networkGeneration != PeerNetwork.generation.value) {
                    networkGeneration = PeerNetwork.generation.value
                    lastActivity = SystemClock.elapsedRealtime()
                }
                // While offline, the idle timer keeps resetting, so the 45 s limit counts only
                // connected time.
                if (!NetworkMonitor.state.value.connected) lastActivity = SystemClock.elapsedRealtime()
                if (cancelled()) throw CancellationException()
                // The handle is looked up again on each pass and kept in the outer variable, so
                // finally can release it.
                handle = manager.find(offer.info)
                val status = handle?.status(true)
                if (status != null) {
                    check(status.errorCode().value() == 0) {
                        "Ошибка BitTorrent: " + status.errorCode().message()
                    }
                    if (status.totalWantedDone() != lastDone) {
                        lastDone = status.totalWantedDone()
                        lastActivity = SystemClock.elapsedRealtime()
                    }
                    progress(
                        PeerNetwork.routeLabel() + " · " + (status.progress() * 100f).toInt() + "%",
                        status.progress() * 100f,
                    )
                    // isSeeding means every wanted piece is done.
                    if (status.isSeeding) {
                        val folder = java.io.File(downloadDir, id)
                        // The first file's path, with the "$id/" prefix removed, locates the media
                        // under downloadDir/id. The length check then requires that file to hold
                        // the torrent's entire size.
                        val mediaFile = offer.info.files().filePath(0).removePrefix("$id/")
                        val media = java.io.File(folder, mediaFile)
                        check(media.isFile && media.length() == offer.info.totalSize())
                        progress("Проверяем скачанное видео…", 100f)
                        // Hashes the file on the IO dispatcher in 64 KiB chunks and formats it as
                        // lowercase hex for comparison with the offered checksum.
                        val sha256 = withContext(Dispatchers.IO) {
                            val digest = MessageDigest.getInstance("SHA-256")
                            media.inputStream().use { input ->
                                val buffer = ByteArray(1 shl 16)
                                while (true) {
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    digest.update(buffer, 0, read)
                                }
                            }
                            digest.digest().joinToString("") { "%02x".format(it) }
                        }
                        check(sha256 == offer.sha256) { "Контрольная сумма видео не совпала" }
                        // The torrent is paused and removed before the sidecar files are written.
                        // Clearing handle means finally receives null. waitForHandle gets 5 s, and
                        // exceeding that throws.
                        handle?.let {
                            it.pause()
                            manager.remove(it)
                        }
                        handle = null
                        withTimeout(5_000L) {
                            waitForHandle(manager, offer)
                        }
                        // media_type comes from TorrentProtocol.isAudio. audio_key is nested under
                        // download_choice.
                        val infoJson = JSONObject()
                            .put("id", id)
                            .put("title", offer.title)
                            .put("uploader", offer.author)
                            .put("duration", offer.duration)
                            .put("height", offer.height)
                            .put("media_type", if (TorrentProtocol.isAudio(id)) "audio" else "video")
                            .put("media_file", mediaFile)
                            .put("download_choice", JSONObject().put("audio_key", offer.audioKey))
                            .put("source", "bittorrent")
                            .put("infohash", offer.info.infoHashV1().toHex())
                            .toString()
                        java.io.File(folder, "video.info.json").writeText(infoJson)
                        java.io.File(folder, "video.torrent").writeBytes(offer.bytes)
                        java.io.File(folder, "torrent-sha256.txt").writeText(offer.sha256)
                        // The info, torrent and checksum files are all written before commit. The
                        // temporary per-infohash directory is deleted afterwards.
                        VideoLibrary.commit(folder, id)
                        downloadDir.deleteRecursively()
                        return true
                    }
                }
                // 45 s with no progress while connected ends the attempt with false.
                if (SystemClock.elapsedRealtime() - lastActivity > 45_000L) return false
                delay(400L)
            }
        } finally {
            // NonCancellable ensures cleanup still runs when the download coroutine was cancelled.
            withContext(NonCancellable) {
                releaseDownload(handle, infoHash, manager)
            }
        }
    }

    /**
     * Sets 8 regular and 1 optimistic unchoke slot when enabled, or 0 and 0 otherwise. It always
     * reapplies policyUploadLimit and changes no other settings.
     */
    private fun uploadPolicy(manager: SessionManager, enabled: Boolean) {
        val pack = SettingsPack()
        pack.uploadRateLimit(policyUploadLimit)
        pack.setInteger(settings_pack.int_types.unchoke_slots_limit.swigValue(), if (enabled) 8 else 0)
        pack.setInteger(settings_pack.int_types.num_optimistic_unchoke_slots.swigValue(), if (enabled) 1 else 0)
        manager.applySettings(pack)
    }

    suspend fun disable(generation: Int) {
        lifecycle.withLock {
            // Выключение от устаревшего включения игнорируется.
            if (generation != seedGeneration) return
            seeding = false
            PeerNetwork.pauseRelay()
            session?.let { uploadPolicy(it, false) }
            // Keys are copied first because unpublish removes entries from seeds while the loop
            // runs.
            seeds.keys.toList().forEach { unpublish(it) }
        }
        stopIfIdle()
    }

    internal suspend fun stopIfIdle() {
        lifecycle.withLock {
            // The session is cleared before stopIfIdleWork runs on IO while the lock is still
            // held, so a concurrent start waits and then builds a new session.
            if (!seeding && downloads <= 0) {
                val current = session
                if (current != null) {
                    session = null
                    withContext(Dispatchers.IO) {
                        stopIfIdleWork(current)
                    }
                }
            }
        }
    }

    /**
     * Does nothing when the value is unchanged. Allowing clears lastAnnounced so the next announce
     * republishes at once, and resumes the relay only if seeding is on and app is set.
     */
    suspend fun setSeedingAllowed(allowed: Boolean) {
        lifecycle.withLock {
            if (seedAllowed == allowed) return@withLock
            seedAllowed = allowed
            session?.let { uploadPolicy(it, seeding && allowed) }
            if (allowed) {
                PeerNetwork.resumePublications()
                if (seeding) {
                    app?.let { PeerNetwork.resumeRelay(it) }
                }
                lastAnnounced.clear()
            } else {
                PeerNetwork.pausePublications()
                PeerNetwork.pauseRelay()
            }
        }
    }

    fun setUploadLimit(bytesPerSecond: Int) {
        // Zero or negative values restore the 2 MiB/s default. The new limit takes effect on a
        // live session at once and is kept for later uploadPolicy calls.
        val limit = if (bytesPerSecond <= 0) 2 shl 20 else bytesPerSecond
        if (limit == policyUploadLimit) return
        policyUploadLimit = limit
        session?.uploadRateLimit(limit)
    }

    fun totalUploaded(): Long {
        val current = session ?: return 0L
        current.postSessionStats()
        // Negative totals are reported as 0. Without a session the result is 0.
        return current.totalUpload().coerceAtLeast(0L)
    }

    /**
     * Clearing lastAnnounced makes every seed eligible on the next announce. Any failure to reopen
     * the sockets is ignored.
     */
    fun networkChanged() {
        lastAnnounced.clear()
        runCatching { session?.swig()?.reopen_network_sockets() }
    }

    /**
     * bytes is the raw torrent file later written to video.torrent. peer is the value passed to
     * PeerNetwork.proxy to get this offer's local port.
     */
    data class Offer(val info: TorrentInfo, val bytes: ByteArray, val title: String,
                     val author: String, val duration: Long, val sha256: String, val peer: String,
                     val height: Int = 0, val audioKey: String = "")

    /**
     * metadata is the torrent file that announce sends to peers as Base64.
     */
    data class Published(val info: TorrentInfo, val metadata: ByteArray,
                         val title: String, val author: String,
                         val duration: Long, val sha256: String,
                         val height: Int = 0,
                         val audioKey: String = "")
}
