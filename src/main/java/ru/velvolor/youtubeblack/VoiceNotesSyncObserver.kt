/*
 * Starts one background collector that, on each account change or connectivity change, loads the
 * current owner's voice-notes store and requests sync when any note is dirty. combine emits only
 * after both flows have produced a value. Emissions without credentials or while offline are
 * skipped. A load failure ends that emission, while sync failures are swallowed.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

object VoiceNotesSyncObserver {
  /**
   * SupervisorJob stops a failing child from cancelling the whole scope.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  private var job: Job? = null
  @Synchronized fun start(context: Context) {
    // The job is never cleared, so later calls are no-ops and the collector cannot restart.
    if (job != null) return
    // The application context avoids holding an Activity in the long-lived collector.
    val app = context.applicationContext
    NetworkMonitor.start(app)
    job =
      scope.launch {
        combine(
            Account.changes,
            NetworkMonitor.state.map { it.connected to it.fingerprint }.distinctUntilChanged(),
          ) { _, online -> CloudLibrary.credentials() to online }
          .collect { (credentials, online) ->
            if (credentials == null || !online.first) return@collect
            val store = VoiceNotes.store(app, VoiceNotes.owner(credentials))
            try {
              store.load()
            } catch (error: CancellationException) {
              throw error
            } catch (_: Exception) {
              return@collect
            }
            try {
              // Sync is requested only when the library still matches these credentials and the
              // store has unsynced notes.
              if (CloudLibrary.matches(credentials) && store.state.value.notes.any { it.dirty }) {
                VoiceNotes.requestSync(store, credentials)
              }
            } catch (error: CancellationException) {
              throw error
            } catch (_: Exception) {}
          }
      }
  }
}
