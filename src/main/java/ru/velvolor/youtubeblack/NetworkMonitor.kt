/*
 * Tracks the device's default network and its charging state, and exposes both as a single
 * observable Snapshot. start registers a default-network callback and a sticky battery receiver,
 * at most once. Each network callback updates the cached network, capabilities and link properties
 * under the object's lock, then calls publish, which rebuilds every network field of the snapshot
 * from that cache. The battery receiver changes only the charging field, so the two sources merge
 * through atomic updates of the same flow without overwriting each other.
 */
package ru.velvolor.youtubeblack

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.os.BatteryManager
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object NetworkMonitor {
    /**
     * Collectors see these defaults (offline, unplugged, empty fingerprint) until start publishes
     * real values.
     */
    data class Snapshot(
        val connected: Boolean = false,
        val validated: Boolean = false,
        val wifi: Boolean = false,
        val charging: Boolean = false,
        val fingerprint: String = "",
        val addresses: List<String> = emptyList(),
        val dns: List<String> = emptyList(),
        val cellular: Boolean = false,
        val metered: Boolean = false
    )

    private val mutable = MutableStateFlow(Snapshot())
    val state: StateFlow<Snapshot> = mutable.asStateFlow()

    /**
     * Never reset, so a second start call returns without registering anything again.
     */
    private var started = false
    /**
     * Cache for the current default network only; callbacks for any other network are ignored by
     * comparing against this value.
     */
    private var current: Network? = null
    private var capabilities: NetworkCapabilities? = null
    private var properties: LinkProperties? = null
    /**
     * A blocked network counts as disconnected even when it offers INTERNET.
     */
    private var blocked = false

    @Synchronized
    fun start(context: Context) {
        if (started) return
        started = true

        // Registering with the application context keeps the callback and receiver from holding on
        // to an Activity.
        val app = context.applicationContext
        val manager = app.getSystemService(ConnectivityManager::class.java)!!

        // Seeds the cache before the callback exists, so the state is meaningful at once; the
        // callback's first onAvailable may then replace these values.
        current = manager.activeNetwork
        capabilities = current?.let(manager::getNetworkCapabilities)
        properties = current?.let(manager::getLinkProperties)
        publish()

        manager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            // Cached details and the blocked flag belonged to the previous network, so they are
            // cleared; connected stays false until capabilities with INTERNET arrive.
            override fun onAvailable(network: Network) = synchronized(this@NetworkMonitor) {
                current = network
                capabilities = null
                properties = null
                blocked = false
                publish()
            }

            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities
            ) = synchronized(this@NetworkMonitor) {
                if (network == current) {
                    capabilities = networkCapabilities
                    publish()
                }
            }

            override fun onLinkPropertiesChanged(
                network: Network,
                linkProperties: LinkProperties
            ) = synchronized(this@NetworkMonitor) {
                if (network == current) {
                    properties = linkProperties
                    publish()
                }
            }

            override fun onBlockedStatusChanged(network: Network, blocked: Boolean) {
                synchronized(this@NetworkMonitor) {
                    if (network == current) {
                        this@NetworkMonitor.blocked = blocked
                        publish()
                    }
                }
            }

            // Only the current network's loss clears the cache, so a late loss of a previous
            // network cannot wipe out its replacement.
            override fun onLost(network: Network) = synchronized(this@NetworkMonitor) {
                if (network == current) {
                    current = null
                    capabilities = null
                    properties = null
                    publish()
                }
            }
        })

        val charge = ContextCompat.registerReceiver(
            app,
            object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    // Any nonzero plugged source counts as charging; a missing intent or extra
                    // counts as unplugged.
                    val plugged = intent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0
                    mutable.update { it.copy(charging = plugged != 0) }
                }
            },
            IntentFilter(Intent.ACTION_BATTERY_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        // The battery broadcast is sticky, so the current charging state is available right away.
        charge?.let { intent ->
            mutable.update {
                it.copy(charging = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0)
            }
        }
    }

    /**
     * Every caller holds the monitor's lock, so the cached fields are read together; copy keeps
     * the charging value set by the receiver.
     */
    private fun publish() {
        val caps = capabilities
        val links = properties
        val addresses = links?.linkAddresses
            ?.asSequence()
            ?.map { it.address }
            ?.filter {
                !it.isAnyLocalAddress && !it.isLoopbackAddress && !it.isLinkLocalAddress
            }
            ?.mapNotNull { it.hostAddress?.substringBefore('%') }
            ?.sorted()
            ?.toList()
            .orEmpty()
        val dns = links?.dnsServers
            ?.asSequence()
            ?.mapNotNull { it.hostAddress }
            ?.sorted()
            ?.toList()
            .orEmpty()
        // Capabilities are null right after onAvailable, so connected is false until
        // onCapabilitiesChanged delivers them.
        val connected = current != null &&
            caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true &&
            !blocked

        mutable.update {
            // validated and metered are forced false while disconnected; metered needs known
            // capabilities lacking NOT_METERED, because null caps compares as null, not false.
            it.copy(
                connected = connected,
                validated = connected &&
                    caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true,
                wifi = caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true,
                cellular = caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true,
                metered = connected &&
                    caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) == false,
                // Identifies the current network setup; empty while offline.
                fingerprint = if (connected && links != null) {
                    "${current?.networkHandle}:$addresses:$dns:${
                        caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    }"
                } else {
                    ""
                },
                addresses = addresses,
                dns = dns
            )
        }
    }
}
