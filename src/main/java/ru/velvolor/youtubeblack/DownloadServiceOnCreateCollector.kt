/*
 * On each PrnAccessState emission, interrupts the active download with ACCESS when the service is
 * restrictedAuthorized but PrnAccess.canUseNow() returns false.
 */
package ru.velvolor.youtubeblack

import kotlinx.coroutines.flow.FlowCollector

internal class DownloadServiceOnCreateCollector(private val service: DownloadService) : FlowCollector<PrnAccessState> {
    override suspend fun emit(value: PrnAccessState) {
        if (!service.restrictedAuthorized) return
        if (service.activeId == null) return
        if (PrnAccess.canUseNow()) return
        service.interrupt(DownloadService.Interrupt.ACCESS)
    }
}
