/*
 * Lazily builds one StartupUpdateController and caches it for the process, wiring its update
 * check, eligibility test and snooze storage to AppUpdater and a private SharedPreferences file.
 * The first caller's application context is captured; later calls return the cached controller
 * unchanged.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import kotlinx.coroutines.withTimeoutOrNull

// Один контроллер обновлений на процесс: все вызовы получают один и тот же экземпляр.
object ProcessAppUpdates {
    private var instance: StartupUpdateController? = null

    /**
     * Synchronized so that two threads racing on the first call cannot each build a controller;
     * the null check and the assignment in also both happen under this lock.
     */
    @Synchronized
    fun controller(context: Context): StartupUpdateController {
        instance?.let { return it }
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences("app-update-notices", Context.MODE_PRIVATE)
        return StartupUpdateController(
            check = {
                // В отладочной сборке обновления не проверяются.
                if (AppUpdater.isDebuggable(appContext)) null
                else withTimeoutOrNull(12_000) { AppUpdater.check(appContext, 5000) {} }
            },
            eligible = { fresh -> AppUpdater.canOffer(appContext, fresh) },
            readSnooze = {
                UpdateSnooze(prefs.getLong("version", 0L), prefs.getLong("until", 0L))
            },
            writeSnooze = { snooze ->
                prefs.edit()
                    .putLong("version", snooze.versionCode)
                    .putLong("until", snooze.untilMs)
                    .apply()
            }
        ).also { instance = it }
    }
}
