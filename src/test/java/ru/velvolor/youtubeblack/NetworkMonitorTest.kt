/*
 * Drives NetworkMonitor through the one default-network callback it registers and through the
 * sticky battery broadcast. After each event it checks how the state reads connection, Wi-Fi,
 * metering, validation, blocking and charging.
 */
package ru.velvolor.youtubeblack

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class NetworkMonitorTest {
    @Test
    fun stateFollowsTheDefaultNetworkCallbacksAndCharging() {
        val app = RuntimeEnvironment.getApplication()
        // The broadcast is sent before start, and the state reads charging right after start, from
        // plugged = 1.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 1))
        NetworkMonitor.start(app)
        assertTrue(NetworkMonitor.state.value.charging)
        // single also proves that exactly one callback is registered.
        val callback = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()

        val wifi = ShadowNetwork.newInstance(7)
        val caps = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        }
        callback.onAvailable(wifi)
        assertFalse("no capabilities seen yet", NetworkMonitor.state.value.connected)
        callback.onCapabilitiesChanged(wifi, caps)
        NetworkMonitor.state.value.let {
            // Wi-Fi with internet but no NOT_METERED reads as metered, and without VALIDATED it
            // reads as not validated.
            assertTrue(it.connected && it.wifi && it.metered)
            assertFalse(it.validated)
        }

        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        // These capabilities come for network 8 while network 7 is the one followed, so they must
        // not change the state.
        callback.onCapabilitiesChanged(ShadowNetwork.newInstance(8), caps)
        assertTrue("a stale network is ignored", NetworkMonitor.state.value.metered)
        callback.onCapabilitiesChanged(wifi, caps)
        assertFalse(NetworkMonitor.state.value.metered)

        // Blocking the followed network reads as disconnected, and unblocking restores the
        // connection.
        callback.onBlockedStatusChanged(wifi, true)
        assertFalse(NetworkMonitor.state.value.connected)
        callback.onBlockedStatusChanged(wifi, false)
        // Losing a network that is not followed changes nothing; losing the followed one clears
        // both the connection and the fingerprint.
        callback.onLost(ShadowNetwork.newInstance(8))
        assertTrue(NetworkMonitor.state.value.connected)
        callback.onLost(wifi)
        assertEquals("", NetworkMonitor.state.value.fingerprint)
        assertFalse(NetworkMonitor.state.value.connected)

        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0))
        // The battery change shows in the state only after the main looper is idled.
        ShadowLooper.idleMainLooper()
        assertFalse(NetworkMonitor.state.value.charging)
    }
}
