/*
 * Suspends while feeding NetworkMonitor snapshots to a NetworkWatchCollector for this service.
 */
package ru.velvolor.youtubeblack

internal suspend fun watchNetwork(service: ServerTransferService, initialNetwork: String) {
    NetworkMonitor.state.collect(NetworkWatchCollector(service, initialNetwork))
}
