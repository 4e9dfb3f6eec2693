/*
 * Stores SealPreferences as a single JSON string in a private SharedPreferences file, along with
 * the last audio-only choice. A revision counter in a StateFlow rises on each write so collectors
 * can reload. Reads fall back to defaults, and allowsCurrentNetwork decides whether metered
 * connections may be used.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject
import android.net.ConnectivityManager

object SealDownloadSettings {
    private val revision = MutableStateFlow(0L)
    val changes: StateFlow<Long> = revision.asStateFlow()

    /**
     * A missing key and any parse failure both yield default preferences.
     */
    fun read(context: Context) = store(context).getString("settings", null)?.let {
        runCatching { SealPreferences.parse(JSONObject(it)) }.getOrDefault(SealPreferences())
    } ?: SealPreferences()

    /**
     * Synchronized because += on the revision is a read-modify-write, and concurrent writes could
     * otherwise lose an increment.
     */
    @Synchronized
    fun write(context: Context, value: SealPreferences) {
        store(context).edit().putString("settings", value.json().toString()).apply()
        revision.value += 1
    }

    fun transferMode(context: Context) = read(context).transferMode

    /**
     * && binds tighter than ||, so the stored last choice matters only when rememberDownloadType
     * is on, and a current audio tab or preferAudio always wins.
     */
    fun initialAudioOnly(context: Context, currentTabIsAudio: Boolean): Boolean {
        val preferences = read(context)
        return currentTabIsAudio ||
            preferences.preferAudio ||
            preferences.rememberDownloadType &&
            store(context).getBoolean("last_audio", false)
    }

    fun rememberAudioOnly(context: Context, audioOnly: Boolean) {
        store(context).edit().putBoolean("last_audio", audioOnly).apply()
    }

    private fun store(context: Context): SharedPreferences = context.getSharedPreferences(
        "seal_style_download_settings",
        Context.MODE_PRIVATE
    )
}

internal const val DEFAULT_OUTPUT_TEMPLATE = "%(title)s [%(id)s].%(ext)s"

/**
 * Allowed when metered downloads are enabled or no ConnectivityManager exists; otherwise only when
 * the active network is not metered.
 */
internal fun SealPreferences.allowsCurrentNetwork(context: Context): Boolean {
    if (meteredDownloads) return true
    val connectivity = context.getSystemService(ConnectivityManager::class.java) ?: return true
    return !connectivity.isActiveNetworkMetered
}
