/*
 * Arbitrates orientation requests from several callers on one Activity. Each acquire stores a
 * token-keyed request, recomputes one winning orientation and applies it, then returns a release
 * lambda that drops that token and reapplies. A WeakHashMap keeps one Leases per Activity, and the
 * entry is removed once its last request is released.
 */
package ru.velvolor.youtubeblack

import android.app.Activity
import android.content.pm.ActivityInfo
import java.lang.ref.WeakReference
import java.util.WeakHashMap

internal object VideoOrientations {
    private val activities = WeakHashMap<Activity, Leases>()

    fun acquire(activity: Activity, orientation: Int): () -> Unit {
        val leases = activities.getOrPut(activity) { Leases(activity) }
        val release = leases.acquire(orientation)
        return {
            release()
            // The identity check stops a stale release from removing a newer Leases created after
            // this one was dropped.
            if (leases.empty && activities[activity] === leases) activities.remove(activity)
        }
    }

    private class Leases(activity: Activity) {
        private val activityRef = WeakReference(activity)
        private val requests = linkedMapOf<Any, Int>()
        val empty get() = requests.isEmpty()

        fun acquire(orientation: Int): () -> Unit {
            // A fresh object per call keeps equal orientations as separate requests, and a second
            // release finds nothing to remove and does nothing.
            val token = Any()
            requests[token] = orientation
            apply()
            return {
                if (requests.remove(token) != null) apply()
            }
        }

        // Landscape requests win over portrait ones; with no requests left the activity returns to portrait.
        private fun apply() {
            val values = requests.values
            val orientation = when {
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE in values -> {
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                }
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT in values -> {
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
                requests.isEmpty() -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                else -> ActivityInfo.SCREEN_ORIENTATION_USER
            }
            // Skips collected or destroyed activities and writes only on change; for example, two
            // USER requests plus one PORTRAIT resolve to PORTRAIT.
            activityRef.get()
                ?.takeUnless { it.isDestroyed }
                ?.takeIf { it.requestedOrientation != orientation }
                ?.let { it.requestedOrientation = orientation }
        }
    }
}
