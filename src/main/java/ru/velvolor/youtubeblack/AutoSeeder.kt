/*
 * Persists the auto-seed switch under the auto_seed key of the peers preferences and mirrors it in
 * an observable State flow while starting or stopping AutoSeedService. start saves the flag and
 * updates state, then launches the foreground service, undoing both if the launch throws. stop
 * clears the flag and asks the service to stop.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/** Turns auto-seeding on and off through [AutoSeedService] and holds its current state. */
object AutoSeeder {
    data class Video(
        val magnet: String = "",
        val peers: Int = 0,
        val sent: Long = 0,
        val message: String = "Доступно для скачивания"
    )

    data class State(
        val enabled: Boolean = false,
        val running: Boolean = false,
        val message: String = "Раздача выключена",
        val videos: Map<String, Video> = emptyMap(),
        val forwarding: Int = 0,
        val forwarded: Long = 0,
        val paused: Boolean = false,
        val dailySent: Long = 0
    )

    val state = MutableStateFlow(State())

    /**
     * Reads only the saved flag, false if never written, so it survives process restarts, unlike
     * state.enabled.
     */
    fun enabled(context: Context): Boolean = context.getSharedPreferences("peers", Context.MODE_PRIVATE).getBoolean("auto_seed", false)

    fun start(context: Context) {
        context.getSharedPreferences("peers", Context.MODE_PRIVATE).edit().putBoolean("auto_seed", true).apply()
        state.update { it.copy(enabled = true, message = "Подключаем раздачу…") }
        try {
            ContextCompat.startForegroundService(context, Intent(context, AutoSeedService::class.java))
        } catch (_: Exception) {
            // Roll back the saved flag and the state so neither claims seeding when the service
            // never started.
            context.getSharedPreferences("peers", Context.MODE_PRIVATE).edit().putBoolean("auto_seed", false).apply()
            state.update { it.copy(enabled = false, message = "Не удалось включить раздачу. Попробуй ещё раз.") }
        }
    }

    fun stop(context: Context) {
        context.getSharedPreferences("peers", Context.MODE_PRIVATE).edit().putBoolean("auto_seed", false).apply()
        state.update { it.copy(enabled = false, message = "Останавливаем раздачу…") }
        context.stopService(Intent(context, AutoSeedService::class.java))
        // If nothing is running, reset everything to defaults; otherwise keep the stopping message
        // and the video map.
        if (!state.value.running) state.value = State()
    }
}
