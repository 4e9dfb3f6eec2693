package ru.velvolor.youtubeblack

import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The startup update decision: check at most every [UPDATE_CHECK_INTERVAL_MS],
 * validate eligibility, apply the snooze policy, and expose the pending candidate.
 *
 * All IO is injected as function parameters so the controller is a plain
 * Kotlin class that can be exercised by fakes.
 *
 * Eligibility is checked here, so the published state never carries an
 * ineligible manifest. The snooze comparison is exact ([isUpdateSnoozed]).
 *
 * Single-flight: the whole check-and-publish runs under [lock], so concurrent
 * `checkOnce` callers coalesce into one fetch. When [check] throws it publishes
 * `null` and still stamps the attempt (a failure counts as the check for the
 * interval). Cancellation is never swallowed and never updates the attempt
 * timestamp.
 */
class StartupUpdateController(
    private val check: suspend () -> AppUpdateManifest?,
    private val eligible: (AppUpdateManifest) -> Boolean,
    private val readSnooze: () -> UpdateSnooze,
    private val writeSnooze: (UpdateSnooze) -> Unit,
    private val now: () -> Long = System::currentTimeMillis,
) {
    private var lastAttempt: Long? = null
    private val lock = Mutex()
    private val current = MutableStateFlow<AppUpdateManifest?>(null)
    val candidate: StateFlow<AppUpdateManifest?> = current

    /** Runs one update check unless the last attempt was within the interval. */
    suspend fun checkOnce() = lock.withLock {
        // Taken before the fetch, so the interval counts from when the attempt started, not when
        // it finished.
        val currentTime = now()
        // A negative delta (clock moved backwards) doesn't count as a recent
        // check, so we fetch again.
        val last = lastAttempt
        if (last != null) {
            val elapsed = currentTime - last
            if (elapsed in 0 until UPDATE_CHECK_INTERVAL_MS) return@withLock
        }
        try {
            val manifest = check()
            // A caller cancelled during the fetch throws here, so nothing is published and
            // lastAttempt stays unset for a retry.
            coroutineContext.ensureActive()
            // Ineligible or snoozed manifests publish null and clear any earlier candidate; the
            // snooze is read after the fetch.
            current.value = manifest
                ?.takeIf(eligible)
                ?.takeUnless { isUpdateSnoozed(it.versionCode, readSnooze(), now()) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Swallow any fetch failure; nothing is offered.
            current.value = null
        }
        // Reached only on success or a swallowed failure; a rethrown cancellation skips this
        // stamp.
        lastAttempt = currentTime
    }

    /** Stops prompting for this version for [UPDATE_SNOOZE_MS]. */
    fun postpone(manifest: AppUpdateManifest) {
        // Plain addition would overflow near Long.MAX_VALUE; clamp first and
        // saturate at Long.MAX_VALUE instead.
        val nowCapped = maxOf(now(), 0L)
        // For example, now = Long.MAX_VALUE - 1000 saturates to Long.MAX_VALUE, and a negative
        // clock gives until = UPDATE_SNOOZE_MS.
        val until = if (nowCapped > Long.MAX_VALUE - UPDATE_SNOOZE_MS) {
            Long.MAX_VALUE
        } else {
            nowCapped + UPDATE_SNOOZE_MS
        }
        val snooze = UpdateSnooze(versionCode = manifest.versionCode, untilMs = until)
        writeSnooze(snooze)
        // Clear the candidate only if it is still the version just snoozed,
        // so a newer candidate published in the meantime is kept.
        opened(manifest)
    }

    /** Clears the candidate if it is still the given version. */
    fun opened(manifest: AppUpdateManifest) {
        // Matches by versionCode, so a different manifest object for the same version still clears
        // it.
        if (current.value?.versionCode == manifest.versionCode) current.value = null
    }
}
