/*
 * Runs one process-wide peer node from the Mobile library, together with a proxy pool that always
 * points at the current node. start builds the node, then watches the network fingerprint and
 * tears the node down and rebuilds it whenever the fingerprint settles on a new value. Relay,
 * upload policy, peer hints and publications are cached in fields so createNode can replay them
 * into each fresh node, while the setters also push them to the live node. Most mutations hold the
 * lifecycle lock; node and proxyPool are volatile so discover and info can read them without it.
 * stop undoes start, after which start may run again.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log
import java.io.File
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject
import org.youtubeblack.mobile.Mobile
import org.youtubeblack.mobile.Node
import org.youtubeblack.mobile.ProxyPool

@OptIn(FlowPreview::class)
object PeerNetwork {
    /**
     * The stored preference alone; the flag actually sent to the node is this value combined with
     * relayAllowed.
     */
    fun relayEnabled(context: Context): Boolean = context
        .getSharedPreferences("connectivity", Context.MODE_PRIVATE)
        .getBoolean("volunteer_relay", false)

    /**
     * Lock guarding start and stop, node replacement and the cached settings replayed into new
     * nodes.
     */
    private val lifecycle = Any()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Non-null means started: start returns early while it is set, and the watcher and discover
     * treat null as stopped.
     */
    private var app: Context? = null
    private var stateDirectory: File? = null
    private var btPort = 0
    @Volatile private var node: Node? = null
    @Volatile private var proxyPool: ProxyPool? = null
    private var watching: Job? = null
    /**
     * Fingerprint the current node was built for; the watcher compares against it to skip needless
     * rebuilds.
     */
    private var fingerprint = ""
    private var relayAllowed = false
    private var publicationsAllowed = true
    private var uploadRate = 0L
    /**
     * Never below -1, because setUploadPolicy clamps to that; passed to the node as is.
     */
    private var remainingBytes = -1L
    private var quotaKey = ""
    /**
     * JSON restored into every new node and refreshed from the old node in closeNode, "[]" when
     * nothing is known.
     */
    private var peerHints = "[]"
    /**
     * Snapshot from the last closed node, served by info while no node exists.
     */
    @Volatile private var lastInfo = "{}"
    /**
     * Sum of the forwarded counters of closed nodes, so forwardedTotal keeps growing across
     * rebuilds.
     */
    private var forwardedBeforeRestart = 0L
    /**
     * Entries keyed by id hold body and hash and are kept while publications are paused, so new
     * nodes can republish them.
     */
    private val publications = ConcurrentHashMap<String, Pair<String, String>>()
    /**
     * Incremented once per node teardown, letting collectors react to network changes.
     */
    private val mutableGeneration = MutableStateFlow(0L)
    val generation: StateFlow<Long> = mutableGeneration.asStateFlow()

    fun start(context: Context, port: Int) {
        synchronized(lifecycle) {
            if (app != null) return
            app = context.applicationContext
            val directory = File(context.filesDir, "peer-network")
            directory.mkdirs()
            stateDirectory = directory
            // The file is read only when its size is 1 to 524288 bytes; a missing, empty,
            // oversized or unreadable file gives "[]".
            peerHints = runCatching { File(directory, "peer-hints.json").takeIf { it.length() in 1..512 * 1024 }?.readText() }
                .getOrNull() ?: "[]"
            btPort = port
            proxyPool = Mobile.newProxyPool()
            NetworkMonitor.start(context)
            SeedPolicyStore.start(context)
            val initialState = NetworkMonitor.state.value
            // A null pause reason means the seeding policy permits activity under the current
            // network, charging and usage state.
            relayAllowed = AutoSeeder.enabled(context) &&
                SeedPolicyStore.policy.value.pauseReason(
                    initialState.connected,
                    initialState.wifi,
                    initialState.charging,
                    SeedPolicyStore.usage.value,
                ) == null
            fingerprint = NetworkMonitor.state.value.fingerprint
            try {
                createNode(context)
            } catch (error: Exception) {
                // Undo so a later start can retry; NetworkMonitor and SeedPolicyStore stay
                // started.
                app = null
                proxyPool?.close()
                proxyPool = null
                throw error
            }
            // Rebuild the node whenever the network fingerprint settles on a new value.
            watching = scope.launch {
                // debounce(1000) requires a fingerprint to hold for one second, and collectLatest
                // cancels a running retry loop as soon as a newer value arrives.
                NetworkMonitor.state
                    .map { it.fingerprint }
                    .distinctUntilChanged()
                    .debounce(1000)
                    .collectLatest { current ->
                        if (current == fingerprint) return@collectLatest
                        synchronized(lifecycle) {
                            if (app == null || current == fingerprint) return@collectLatest
                            fingerprint = current
                            closeNode()
                            // The generation moves even when the new fingerprint is empty, so
                            // observers see the loss of network.
                            mutableGeneration.value = mutableGeneration.value + 1
                        }
                        // An empty fingerprint means no usable network, so the node stays closed
                        // until a non-empty one arrives.
                        if (current.isEmpty()) return@collectLatest
                        // Three attempts with delays of 1, 2 and 3 seconds after each failure;
                        // after the third the watcher waits for the next fingerprint change.
                        for (attempt in 1..3) {
                            val online = synchronized(lifecycle) {
                                if (app == null || NetworkMonitor.state.value.fingerprint != current) {
                                    // Not a success: this ends the retries because stop ran or a
                                    // newer fingerprint now owns the rebuild.
                                    true
                                } else {
                                    if (node == null) {
                                        try {
                                            createNode(context.applicationContext)
                                        } catch (error: Exception) {
                                            Log.w("PeerNetwork", "Reconnect failed", error)
                                        }
                                    }
                                    node != null
                                }
                            }
                            if (online) break
                            delay(attempt * 1000L)
                        }
                    }
            }
        }
    }

    private fun createNode(context: Context) {
        val state = NetworkMonitor.state.value
        // Debuggable builds start from the overlay_test preference, which can preset listen,
        // private or public; relay and dns are always overwritten below.
        val debug = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        val config = if (debug) {
            JSONObject(
                context.getSharedPreferences("torrent", Context.MODE_PRIVATE)
                    .getString("overlay_test", "{}")!!,
            )
        } else {
            JSONObject()
        }
        config.put("relay", relayEnabled(context) && relayAllowed)
        config.put("dns", JSONArray(state.dns))
        // Listen addresses are derived only when the config does not already supply them.
        if (!config.has("listen")) {
            val addresses = state.addresses.mapNotNull { value ->
                runCatching { InetAddress.getByName(value) }.getOrNull()
            }
            // Private IPv4 or carrier-grade NAT range 100.64.0.0/10.
            val carrierNat = addresses.any { address ->
                address is Inet4Address && (
                    address.isSiteLocalAddress || (address.address[0].toInt() and 0xFF == 100 &&
                        address.address[1].toInt() and 0xFF in 64..127)
                    )
            }
            // Global unicast IPv6 (2000::/3).
            val inboundIpv6 = addresses.any { address ->
                address is Inet6Address && address.address[0].toInt() and 0xE0 == 0x20
            }
            // Private mode is chosen only on cellular behind NAT with no global IPv6 and relay
            // off, and never overrides an explicit private or public setting.
            if (!config.has("private") && !config.optBoolean("public") && state.cellular && carrierNat &&
                !inboundIpv6 && !relayEnabled(context)
            ) {
                config.put("private", true)
            }
            config.put(
                "listen",
                JSONArray().apply {
                    addresses.forEach { address ->
                        val family = if (address is Inet6Address) "ip6" else "ip4"
                        // Strips an IPv6 scope suffix, so "fe80::1%wlan0" becomes "fe80::1".
                        val host = address.hostAddress!!.substringBefore('%')
                        // Port 0 lets the system pick a port; each address gets a TCP and a QUIC
                        // entry, and loopback TCP is added for both families.
                        put("/$family/$host/tcp/0")
                        put("/$family/$host/udp/0/quic-v1")
                    }
                    put("/ip4/127.0.0.1/tcp/0")
                    put("/ip6/::1/tcp/0")
                },
            )
        }
        val freshNode = Mobile.start(
            File(context.filesDir, "peer-network").absolutePath,
            btPort,
            config.toString(),
        )
        // Cached state is replayed before the node is assigned, so readers never see a
        // half-configured node.
        freshNode.restorePeerHints(peerHints)
        freshNode.setUploadPolicy(uploadRate, remainingBytes, quotaKey)
        if (publicationsAllowed) publications.forEach { (id, value) -> freshNode.publish(id, value.first, value.second) }
        node = freshNode
        proxyPool?.setNode(freshNode)
        TorrentEngine.networkChanged()
        // The live node now answers info, so the stale snapshot is dropped.
        lastInfo = "{}"
    }

    private fun closeNode() {
        val old = node ?: return
        node = null
        peerHints = runCatching { old.peerHints() }.getOrDefault("[]")
        // Persist peer hints atomically via a temporary file.
        runCatching {
            val temporary = File(stateDirectory, "peer-hints.json.tmp")
            temporary.writeText(peerHints)
            check(temporary.renameTo(File(stateDirectory, "peer-hints.json")))
        }
        lastInfo = runCatching { old.info() }.getOrDefault("{}")
        // If the old node reported forwarded 5000, the base grows by 5000; negative or unparsable
        // values add 0.
        forwardedBeforeRestart += runCatching { JSONObject(lastInfo).optLong("forwarded") }
            .getOrDefault(0L)
            .coerceAtLeast(0L)
        // Detach the pool before closing so proxies are not handed to a closed node.
        proxyPool?.setNode(null)
        runCatching { old.close() }
    }

    fun setRelay(context: Context, enabled: Boolean) {
        // Saved even when no node is running and without the lock; the next createNode picks it
        // up.
        context.getSharedPreferences("connectivity", Context.MODE_PRIVATE).edit()
            .putBoolean("volunteer_relay", enabled)
            .apply()
        node?.setRelay(enabled && relayAllowed)
    }

    fun resumeRelay(context: Context) {
        synchronized(lifecycle) {
            // Only the gate changes; the user preference still decides whether relaying is on.
            relayAllowed = true
            node?.setRelay(relayEnabled(context))
        }
    }

    fun pauseRelay() {
        synchronized(lifecycle) {
            relayAllowed = false
            node?.setRelay(false)
        }
    }

    fun setUploadPolicy(bytesPerSecond: Long, remaining: Long, key: String) {
        synchronized(lifecycle) {
            // For example inputs -5 and -10 are stored as 0 and -1.
            uploadRate = bytesPerSecond.coerceAtLeast(0)
            remainingBytes = remaining.coerceAtLeast(-1)
            quotaKey = key
            node?.setUploadPolicy(uploadRate, remainingBytes, quotaKey)
        }
    }

    fun forwardedTotal(): Long {
        // Read without the lock; the current node's counter is added on top.
        val base = forwardedBeforeRestart
        return base + runCatching {
            val current = node?.info() ?: "{}"
            JSONObject(current).optLong("forwarded")
        }
            .getOrDefault(0L)
            .coerceAtLeast(0L)
    }

    fun pausePublications() {
        synchronized(lifecycle) {
            publicationsAllowed = false
            // Entries remain in the map, so resumePublications or the next createNode restores
            // them.
            publications.keys.forEach { node?.unpublish(it) }
        }
    }

    fun resumePublications() {
        synchronized(lifecycle) {
            publicationsAllowed = true
            publications.forEach { (id, value) -> node?.publish(id, value.first, value.second) }
        }
    }

    fun publish(id: String, body: String, hash: String) {
        synchronized(lifecycle) {
            // Stored even while paused, so it is published once publications resume.
            publications[id] = body to hash
            if (publicationsAllowed) node?.publish(id, body, hash)
        }
    }

    fun unpublish(id: String) {
        synchronized(lifecycle) {
            publications.remove(id)
            node?.unpublish(id)
        }
    }

    suspend fun discover(id: String, cancelled: () -> Boolean): JSONArray {
        // Up to three rounds; each waits at most 100 × 200 ms = 20 s for a node while started,
        // returning empty if none appears.
        repeat(3) {
            var current = node
            var waited = 0
            while (current == null && app != null && waited < 100) {
                if (cancelled()) throw CancellationException()
                delay(200)
                current = node
                waited++
            }
            val started = current ?: return JSONArray()
            val found = coroutineScope {
                // The blocking lookup runs on IO so this coroutine can keep polling cancelled
                // every 150 ms.
                val task = async(Dispatchers.IO) { JSONArray(started.discover(id, 60)) }
                val result = try {
                    while (!task.isCompleted) {
                        if (cancelled()) throw CancellationException()
                        delay(150)
                    }
                    runCatching { task.await() }
                        .getOrElse { error ->
                            if (started === node) throw error else JSONArray()
                        }
                } catch (error: Throwable) {
                    // Abandoning the lookup tells the node to stop it before the error propagates.
                    if (!task.isCompleted) started.cancelDiscovery()
                    throw error
                }
                if (!task.isCompleted) started.cancelDiscovery()
                result
            }
            // Retry only if the node was replaced while the lookup ran.
            if (started === node || cancelled()) return found
        }
        // Reached only when all three rounds raced with node replacements.
        return JSONArray()
    }

    /**
     * Throws IllegalStateException before start or after stop; otherwise returns the local port
     * from the pool.
     */
    fun proxy(peer: String, hash: String) = checkNotNull(proxyPool).port(peer, hash).toInt()

    fun releaseProxy(hash: String) {
        proxyPool?.release(hash)
        node?.releaseProxy(hash)
    }

    /**
     * Falls back to the last snapshot when no node exists; malformed JSON yields an empty object.
     */
    fun info(): JSONObject = runCatching { JSONObject(node?.info() ?: lastInfo) }.getOrDefault(JSONObject())

    /**
     * Any other or missing lastRoute value counts as still connecting.
     */
    fun routeLabel(): String = when (info().optString("lastRoute")) {
        "relay" -> "BitTorrent · через посредника"
        "direct" -> "BitTorrent · прямое соединение"
        else -> "BitTorrent · подключаемся"
    }

    fun summary(): String = if (!NetworkMonitor.state.value.connected) {
        "Ожидаем сеть"
    } else {
        val value = info()
        "Сеть: ${value.optInt("peers")} связей · " + if (value.optInt("reservations") > 0) {
            "резервный маршрут готов"
        } else {
            "ищем резервный маршрут"
        }
    }

    fun stop() = synchronized(lifecycle) {
        // The watcher is cancelled first so it cannot rebuild a node during shutdown.
        watching?.cancel()
        watching = null
        app = null
        // closeNode persists peer hints and folds in the forwarded count, which the reset below
        // then discards; relay gate and upload policy keep their values.
        closeNode()
        proxyPool?.close()
        proxyPool = null
        publications.clear()
        publicationsAllowed = true
        forwardedBeforeRestart = 0
    }
}
