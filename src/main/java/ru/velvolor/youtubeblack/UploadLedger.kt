/*
 * Tracks the bytes uploaded during one day, summing two running totals, native and relay. baseline
 * sets the starting totals, and each sample adds the growth since the previous call, then stores
 * the new totals. Without a baseline, the first sample counts the whole totals.
 */
package ru.velvolor.youtubeblack

import kotlin.ranges.coerceAtLeast

class UploadLedger(var day: String, var used: Long = 0) {
    private var native = 0L
    private var relay = 0L

    fun baseline(nativeTotal: Long, relayTotal: Long) {
        native = nativeTotal.coerceAtLeast(0)
        relay = relayTotal.coerceAtLeast(0)
    }

    fun sample(today: String, nativeTotal: Long, relayTotal: Long): Long {
        if (day != today) {
            day = today
            used = 0
        }
        val currentNative = nativeTotal.coerceAtLeast(0)
        val currentRelay = relayTotal.coerceAtLeast(0)
        // Сброс счётчика засчитывает новое значение целиком.
        val deltaNative = if (currentNative >= native) currentNative - native else currentNative
        val deltaRelay = if (currentRelay >= relay) currentRelay - relay else currentRelay
        // For example, with native at 100, a native total of 150 adds 50, and a drop to 30 adds
        // 30; the sum stops at Long.MAX_VALUE.
        used = used.coerceAtLeast(0).saturatedAdd(deltaNative.saturatedAdd(deltaRelay))
        native = currentNative
        relay = currentRelay
        return used
    }

    private fun Long.saturatedAdd(value: Long) =
        if (Long.MAX_VALUE - this < value) Long.MAX_VALUE else this + value
}
