package ru.velvolor.youtubeblack

import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import androidx.lifecycle.Lifecycle
import androidx.media3.session.MediaSessionService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import ru.velvolor.youtubeblack.standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun theAppStartsFromMainActivityWithTheNetworkWatched() {
        StandInServer.start()
        // The host's part: Robolectric creates no service on bind, so the music session service
        // is created here and its binder handed to the app's MediaController.
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(app, MusicService::class.java.name)
        val music = Robolectric.buildService(MusicService::class.java, intent).create().get()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, MusicService::class.java), music.onBind(intent))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        ShadowLooper.idleMainLooper()
        assertEquals(Lifecycle.State.RESUMED, controller.get().lifecycle.currentState)
        assertTrue(shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.isNotEmpty())
    }
}
