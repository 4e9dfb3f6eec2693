@file:JvmName("StartupUpdateControllerKt")

package ru.velvolor.youtubeblack

/** Re-check for an update at most every 6 hours while the process stays alive. */
const val UPDATE_CHECK_INTERVAL_MS = 6L * 60 * 60 * 1000

/** A postponed update is not shown again for 24h for that same version. */
const val UPDATE_SNOOZE_MS = 24L * 60 * 60 * 1000

/**
 * Whether [versionCode] is currently being snoozed by [snooze] at [nowMs].
 *
 * Snoozed while, for the same version, `untilMs` is still in the future and no
 * more than [UPDATE_SNOOZE_MS] away. Both bounds matter:
 *  - `untilMs > nowMs` → the snooze has not expired yet;
 *  - `untilMs - nowMs <= UPDATE_SNOOZE_MS` → a far-future value cannot
 *    silence the update forever.
 */
fun isUpdateSnoozed(
    versionCode: Long,
    snooze: UpdateSnooze,
    nowMs: Long,
): Boolean {
    if (snooze.versionCode != versionCode || snooze.untilMs <= nowMs) return false
    val remaining = snooze.untilMs - nowMs
    // With untilMs = nowMs + 86_400_000 the update is snoozed; one millisecond later it is not.
    // The lower bound also rejects a difference that wrapped negative.
    return remaining in 1..UPDATE_SNOOZE_MS
}
