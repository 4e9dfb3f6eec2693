/*
 * Keeps the seeding policy and today's upload usage in a private SharedPreferences file and
 * publishes both as StateFlows. start must run first: set and ledger call it themselves, while
 * save and the flows keep their defaults until it has run. Writes made through set reach the
 * policy flow only through the change listener, which rebuilds the policy with clamped values.
 * Usage is counted per calendar day: ledger hands out today's stored count, and save persists it
 * and pushes it to the usage flow.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import android.content.SharedPreferences
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object SeedPolicyStore {
    private const val filePrefix = "seed-policy"
    private var preferences: SharedPreferences? = null
    private val mutablePolicy = MutableStateFlow(SeedPolicy())
    val policy: StateFlow<SeedPolicy> = mutablePolicy.asStateFlow()
    private val mutableUsage = MutableStateFlow(0L)
    val usage: StateFlow<Long> = mutableUsage.asStateFlow()

    /**
     * Kept in a field because SharedPreferences holds its listeners only weakly; other keys such
     * as day and used do not rebuild the policy.
     */
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key in setOf("wifi", "charging", "speed", "daily")) refresh()
    }

    @Synchronized
    fun start(context: Context) {
        // Repeated calls are no-ops, so registering the listener happens once.
        if (preferences != null) return
        val appContext = context.applicationContext
        val stored = appContext.getSharedPreferences(filePrefix, Context.MODE_PRIVATE)
        stored.registerOnSharedPreferenceChangeListener(listener)
        preferences = stored
        refresh()
        // A count saved on an earlier day resets to zero in memory, and is not overwritten on disk
        // until the next save.
        mutableUsage.value = if (stored.getString("day", "") == today()) {
            stored.getLong("used", 0L).coerceAtLeast(0L)
        } else {
            0L
        }
    }

    private fun refresh() {
        val stored = preferences ?: return
        mutablePolicy.value = SeedPolicy(
            wifiOnly = stored.getBoolean("wifi", false),
            chargingOnly = stored.getBoolean("charging", false),
            uploadKiB = stored.getInt("speed", 0).coerceIn(0, 8_192),
            dailyMiB = stored.getInt("daily", 0).coerceIn(0, 102_400)
        )
    }

    fun set(context: Context, value: SeedPolicy) {
        start(context)
        preferences!!.edit()
            .putBoolean("wifi", value.wifiOnly)
            .putBoolean("charging", value.chargingOnly)
            .putInt("speed", value.uploadKiB.coerceIn(0, 8_192))
            .putInt("daily", value.dailyMiB.coerceIn(0, 102_400))
            .apply()
    }

    internal fun ledger(context: Context): UploadLedger {
        start(context)
        val day = today()
        return UploadLedger(
            day,
            if (preferences!!.getString("day", "") == today()) {
                preferences!!.getLong("used", 0L).coerceAtLeast(0L)
            } else {
                0L
            }
        )
    }

    internal fun save(ledger: UploadLedger) {
        // Skips a blocking disk write when both the count and the day already match.
        if (mutableUsage.value == ledger.used && preferences?.getString("day", "") == ledger.day) return
        mutableUsage.value = ledger.used
        // commit writes synchronously; if start never ran, only the in-memory usage changes.
        preferences?.edit()?.putString("day", ledger.day)?.putLong("used", ledger.used)?.commit()
    }

    /**
     * ISO year-month-day in the default time zone, so usage rolls over at local midnight.
     */
    internal fun today(): String = LocalDate.now().toString()
}
