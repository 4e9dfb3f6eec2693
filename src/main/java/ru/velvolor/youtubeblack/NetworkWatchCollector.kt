/*
 * Aborts a service's transfer connection once the network drops or its fingerprint changes.
 */
package ru.velvolor.youtubeblack

import kotlinx.coroutines.flow.FlowCollector

internal class NetworkWatchCollector(
    private val service: ServerTransferService,
    private val initialNetwork: String,
) : FlowCollector<NetworkMonitor.Snapshot> {
    override suspend fun emit(value: NetworkMonitor.Snapshot) {
        // A blank initialNetwork turns off the fingerprint check, so only a lost connection causes
        // an abort.
        if (!service.cancelled.get() && (
                !value.connected || initialNetwork.isNotBlank() && value.fingerprint != initialNetwork
            )
        ) {
            service.networkInterrupted.set(true)
            service.connection?.disconnect()
        }
    }
}
