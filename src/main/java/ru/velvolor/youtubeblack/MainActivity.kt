package ru.velvolor.youtubeblack

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color as AndroidColor
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import ru.velvolor.youtubeblack.ui.theme.YouTubeBlackTheme

class MainActivity : ComponentActivity() {
    /** Видео сейчас в системном PiP-окне. */
    internal var inVideoPictureInPicture by mutableStateOf(false)
        private set

    private var splashDismissed by mutableStateOf(false)
    private var incomingShare by mutableStateOf<YoutubeShare?>(null)
    /**
     * Used as events: each request bumps the counter, so asking for the same screen again still
     * triggers it.
     */
    private var openSeeds by mutableIntStateOf(0)
    private var openMusic by mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the window is created with the app theme.
        setTheme(R.style.Theme_YouTubeBlack)
        super.onCreate(savedInstanceState)
        // Только портретная ориентация.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // Сразу убираем системный сплэш.
        splashScreen.setOnExitAnimationListener { splash ->
            splash.remove()
            splashDismissed = true
        }

        // Network state is watched for the whole process; later calls are ignored.
        NetworkMonitor.start(this)
        // Stores are opened once per process; the library comes first, the download journal
        // and the cloud library read it.
        VideoLibrary.init(applicationContext)
        PendingDownloads.init(applicationContext)
        Favorites.init(applicationContext)
        CloudLibrary.init(applicationContext)
        VideoLibrary.observePrivateArchives(applicationContext)
        PrnAccess.init(applicationContext)
        SubtitleStore.init(applicationContext)
        VoiceNotesSyncObserver.start(applicationContext)
        // Shares are read only on a fresh start, so recreating the activity does not deliver the
        // launch share a second time; the seeds and music extras are still counted.
        readIntent(intent, savedInstanceState == null)
        // Подготовка загрузчика идёт фоном и не держит старт экрана.
        lifecycleScope.launch {
            try {
                YoutubeDownloadRuntime.prepare(applicationContext)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine stops with the lifecycle instead of
                // being swallowed as a loader failure.
                throw e
            } catch (
                @Suppress("TooGenericExceptionCaught")
                e: Exception,
            ) {
                // Загрузчик недоступен — скачать не выйдет, остальное приложение живёт.
            }
        }

        // Прозрачные системные панели в светлом стиле.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(AndroidColor.TRANSPARENT, AndroidColor.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(AndroidColor.TRANSPARENT, AndroidColor.TRANSPARENT),
        )

        setContent {
            YouTubeBlackTheme {
                // Анимация передачи — только при первом запуске из лаунчера (или без действия),
                // когда не запрошен ни один отдельный экран.
                LaunchAnimation(
                    ready = splashDismissed,
                    enabled = savedInstanceState == null &&
                        (intent?.action == null || intent?.action == Intent.ACTION_MAIN) &&
                        intent?.getBooleanExtra("show_seeds", false) != true &&
                        intent?.getBooleanExtra("show_music", false) != true &&
                        intent?.getBooleanExtra("show_comment_export", false) != true,
                ) {
                    // The share is cleared only if it is the same object that was delivered, so a
                    // newer share arriving in between is kept.
                    AppScreens(
                        incomingShare = incomingShare,
                        openSeeds = openSeeds,
                        openMusic = openMusic,
                    ) { delivered ->
                        if (incomingShare === delivered) incomingShare = null
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see this one instead of the launch
        // intent.
        setIntent(intent)
        // New intents always accept a share, unlike a recreated start.
        readIntent(intent)
    }

    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration,
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // Compose state, so the UI recomposes when PiP starts or ends.
        inVideoPictureInPicture = isInPictureInPictureMode
    }

    override fun onStart() {
        super.onStart()
        // Авто-сидинг запускается при каждом входе, если включён и ещё не работает.
        if (AutoSeeder.enabled(this) && !AutoSeeder.state.value.running) {
            AutoSeeder.start(this)
        }
        DownloadService.kick(this)
        ServerTransferQueue.kick()
    }

    /**
     * Разбирает входные намерения: открытие экранов сидов, музыки и экспорта комментариев,
     * а также присланную ссылку (если [acceptShare]).
     */
    private fun readIntent(intent: Intent?, acceptShare: Boolean = true) {
        if (intent?.getBooleanExtra("show_seeds", false) == true) openSeeds++
        if (intent?.getBooleanExtra("show_music", false) == true) openMusic++
        if (intent?.getBooleanExtra("show_comment_export", false) == true) {
            CommentVideoExports.show()
        }
        if (acceptShare && intent?.action == Intent.ACTION_SEND) {
            // Из текста отправки вытаскиваем саму ссылку.
            sharedYoutubeLink(intent)?.let { incomingShare = YoutubeShare(it) }
        }
    }
}
