/*
 * Watches network snapshots paired with a metered-allowed flag and interrupts the active download
 * when the network drops, the network changes, or a metered connection is not allowed.
 */
package ru.velvolor.youtubeblack

import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

internal class DownloadServiceNetworkCollector(
    private val previous: Ref.ObjectRef<String?>,
    private val service: DownloadService
) : FlowCollector<Pair<NetworkMonitor.Snapshot, Boolean>> {
    override suspend fun emit(value: Pair<NetworkMonitor.Snapshot, Boolean>) {
        val (snapshot, allowsMetered) = value
        // The first snapshot only records its fingerprint, so it never counts as a change.
        val changed = previous.element != null && previous.element != snapshot.fingerprint
        previous.element = snapshot.fingerprint
        if (service.activeId != null && (!snapshot.connected || changed || !allowsMetered)) {
            service.interrupt(DownloadService.Interrupt.NETWORK)
        }
    }
}
