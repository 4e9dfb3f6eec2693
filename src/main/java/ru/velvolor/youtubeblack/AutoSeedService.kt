package ru.velvolor.youtubeblack

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Foreground service behind [AutoSeeder]: keeps the torrent session seeding every library file
 * that [TorrentProtocol.canSeed] accepts, applies [SeedPolicyStore]'s conditions and limits, counts
 * the day's upload in the ledger and publishes progress to [AutoSeeder.state].
 */
class AutoSeedService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var task: Job? = null
    @Volatile private var generation = 0

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java)!!
            .createNotificationChannel(NotificationChannel(CHANNEL, "Раздача", NotificationManager.IMPORTANCE_LOW))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val open = PendingIntent.getActivity(this, 60, Intent(this, MainActivity::class.java).putExtra("show_seeds", true), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("Раздача")
            .setContentText("Файлы доступны для скачивания")
            .setContentIntent(open)
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        // A repeated start keeps the running loop.
        if (task?.isActive == true) return START_STICKY
        task = scope.launch {
            try {
                generation = TorrentEngine.enable(applicationContext)
                AutoSeeder.state.update { it.copy(running = true, message = "Раздача включена") }
                seed()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Log.w("AutoSeedService", "Seeding failed", error)
                AutoSeeder.state.update { it.copy(message = "Раздача остановлена: ${error.message ?: "ошибка"}") }
                stopSelf()
            }
        }
        return START_STICKY
    }

    private suspend fun seed() {
        val context = applicationContext
        val ledger = SeedPolicyStore.ledger(context)
        ledger.baseline(TorrentEngine.totalUploaded(), PeerNetwork.forwardedTotal())
        while (true) {
            val policy = SeedPolicyStore.policy.value
            val network = NetworkMonitor.state.value
            val used = ledger.sample(SeedPolicyStore.today(), TorrentEngine.totalUploaded(), PeerNetwork.forwardedTotal())
            SeedPolicyStore.save(ledger)
            val reason = policy.pauseReason(network.connected, network.wifi, network.charging, used)
            TorrentEngine.setSeedingAllowed(reason == null)
            TorrentEngine.setUploadLimit(policy.uploadBytesPerSecond)
            // The node gets what is left of today's cap (-1: no cap), keyed by the day.
            PeerNetwork.setUploadPolicy(
                policy.uploadBytesPerSecond.toLong(),
                if (policy.dailyBytes > 0L) (policy.dailyBytes - used).coerceAtLeast(0L) else -1L,
                ledger.day,
            )
            val library = VideoLibrary.videos.value.filter { TorrentProtocol.canSeed(it) }
            val ids = library.map { it.id }.toSet()
            TorrentEngine.seeds.keys.filter { it !in ids }.forEach { TorrentEngine.unpublish(it) }
            val failed = HashMap<String, String>()
            library.filter { !TorrentEngine.seeds.containsKey(it.id) }.forEach { video ->
                try {
                    TorrentEngine.publish(context, video, generation)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    failed[video.id] = error.message ?: "Не удалось подготовить раздачу"
                }
            }
            TorrentEngine.announce()
            val videos = library.associate { video ->
                val status = TorrentEngine.status(video.id)
                video.id to AutoSeeder.Video(
                    magnet = TorrentEngine.magnet(video.id),
                    peers = status?.numPeers() ?: 0,
                    sent = status?.allTimeUpload() ?: 0L,
                    message = failed[video.id] ?: if (status?.isSeeding == false) "Проверяем файл…" else AutoSeeder.Video().message,
                )
            }
            val info = PeerNetwork.info()
            AutoSeeder.state.update {
                it.copy(
                    running = true,
                    message = reason ?: (PeerNetwork.summary() + " · файлов: ${videos.size}"),
                    videos = videos,
                    forwarding = info.optInt("forwarding"),
                    forwarded = PeerNetwork.forwardedTotal(),
                    paused = reason != null,
                    dailySent = used,
                )
            }
            delay(5_000L)
        }
    }

    override fun onTimeout(startId: Int, fgsType: Int) {
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        task?.cancel()
        val stopped = generation
        // Seeding is switched off outside the cancelled scope, so the session and node close.
        CoroutineScope(Dispatchers.IO).launch {
            withContext(NonCancellable) { runCatching { TorrentEngine.disable(stopped) } }
            AutoSeeder.state.update { if (it.enabled) it.copy(running = false) else AutoSeeder.State() }
        }
        scope.cancel()
        super.onDestroy()
    }

    private companion object {
        const val CHANNEL = "seeding"
        const val NOTIFICATION = 60
    }
}
