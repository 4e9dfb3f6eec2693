/*
 * Refreshes PrnAccess immediately, then every 20 seconds while allowed, until cancelled.
 */
package ru.velvolor.youtubeblack

import kotlinx.coroutines.delay

internal suspend fun refreshPrnAccessPeriodically() {
    PrnAccess.refresh()
    while (true) {
        delay(20_000)
        if (PrnAccess.state.value.allowed) PrnAccess.refresh()
    }
}
