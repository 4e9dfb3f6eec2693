/*
 * Starts MainActivity in different ways and walks the screens of the first start. One test builds
 * the activity directly after binding MusicService by hand, and then checks that it resumed and
 * registered a network callback. The others go through AppDriver: the first-start introduction
 * with its seeding switch, the tour opened from settings, and back navigation from the servers
 * window.
 */
package ru.velvolor.youtubeblack

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import androidx.lifecycle.Lifecycle
import androidx.media3.session.MediaSessionService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
        // The intent carries MediaSessionService's action and MusicService's class, so it matches
        // the intent the app binds with.
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(app, MusicService::class.java.name)
        val music = Robolectric.buildService(MusicService::class.java, intent).create().get()
        // The binder from onBind is registered as the answer bindService gives for that intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, MusicService::class.java), music.onBind(intent))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Idling runs work posted during setup before the lifecycle state is read.
        ShadowLooper.idleMainLooper()
        assertEquals(Lifecycle.State.RESUMED, controller.get().lifecycle.currentState)
        // A registered network callback is taken as the sign that the app watches connectivity.
        assertTrue(shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.isNotEmpty())
    }
}

@RunWith(RobolectricTestRunner::class)
class StartOnboardingTest {
    @Test
    fun theFirstStartIntroductionTurnsSeedingOnAndOffAndShowsOnlyOnce() {
        StandInServer.start()
        val screen = AppDriver(runsServices = true)
        screen.waitFor("the introduction") { screen.shows("Дальше") }
        screen.tap("Дальше")
        screen.waitFor("the seeding tip") { screen.shows("Раздавать скачанные видео") }
        // The user allows notifications when the seeding asks.
        shadowOf(screen.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        screen.tap("Раздавать скачанные видео")
        // AutoSeeder.enabled reads the stored setting, so both taps have to reach storage, not
        // only the switch.
        screen.waitFor("seeding on") { AutoSeeder.enabled(screen.app) }
        screen.tap("Раздавать скачанные видео")
        screen.waitFor("seeding off") { !AutoSeeder.enabled(screen.app) }
        // Taps through whatever introduction pages remain, however many there are.
        while (screen.shows("Дальше")) screen.tap("Дальше")
        screen.tap("Готово")
        assertFalse(screen.shows("Дальше"))
        // The "completed" flag in the "onboarding" preferences is what the test relies on to keep
        // the introduction from showing again.
        assertTrue(screen.app.getSharedPreferences("onboarding", Context.MODE_PRIVATE).getBoolean("completed", false))
    }
}

@RunWith(RobolectricTestRunner::class)
class StartTourTest {
    @Test
    fun theTourFromSettingsWalksItsFiveStepsOverTheScreen() {
        StandInServer.start()
        // A listed video gives the tour a tile for its steps to point at.
        phoneVideo("NNNNNNNNNNN", "Горный перевал")
        val screen = AppDriver().skipIntro()
        screen.tap("Настройки", exact = true)
        screen.tap("Обучение")
        // Four steps are passed with "Далее", and the fifth ends the tour with "Понятно".
        listOf("Начните со ссылки", "Возможности карточки", "Ваша музыка", "Любимое — рядом").forEach { step ->
            screen.waitFor(step) { screen.shows(step) }
            screen.tap("Далее", exact = true)
        }
        screen.waitFor("the last step") { screen.shows("Всё под вашим контролем") }
        screen.tap("Понятно", exact = true)
        screen.waitFor("the closed tour") { !screen.shows("Всё под вашим контролем") }
    }
}

@RunWith(RobolectricTestRunner::class)
class StartBackTest {
    @Test
    fun backFromTheServersWindowReturnsToSettingsAndThenToTheLibrary() {
        StandInServer.start()
        val screen = AppDriver().skipIntro()
        screen.tap("Настройки", exact = true)
        screen.tap("Серверы", exact = true)
        // The settings row "Обучение" disappearing shows that the servers window now covers
        // settings.
        screen.waitFor("the servers window") { !screen.shows("Обучение") }
        // Back is sent through the activity's dispatcher, which is where the app's back handlers
        // are registered.
        screen.controller.get().onBackPressedDispatcher.onBackPressed()
        screen.waitFor("the settings again") { screen.shows("Обучение") }
        screen.controller.get().onBackPressedDispatcher.onBackPressed()
        // The library is recognised by its link field.
        screen.waitFor("the library") { screen.shows("Ссылка на видео") && !screen.shows("Обучение") }
    }
}
