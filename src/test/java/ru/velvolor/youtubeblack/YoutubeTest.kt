package ru.velvolor.youtubeblack

import android.webkit.CookieManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.velvolor.youtubeblack.standin.StandIn
import ru.velvolor.youtubeblack.standin.StandInServer

/**
 * From the cookie controls: signs in on the sign-in page (its cookies land in the WebView's jar,
 * as a user's sign-in does), saves the cookies and turns their use on.
 */
internal fun AppDriver.signInToYoutube(server: StandIn) {
    tap("Создать cookies")
    waitFor("the sign-in page") { shows("Сохранить cookies") }
    // The cookies are set with Domain=.youtube.com before the save tap, so they are in the jar
    // when the app saves them.
    server.youtubeSignIn().forEach { (name, value) ->
        CookieManager.getInstance().setCookie("https://www.youtube.com/", "$name=$value; Domain=.youtube.com; Path=/; Secure")
    }
    tap("Сохранить cookies")
    waitFor("the saved cookies") { shows("Cookies сохранены на этом телефоне.") }
    tap("Использовать cookies")
}

@RunWith(RobolectricTestRunner::class)
class YoutubeCookiesTest {
    @Test
    fun savedCookiesGoWithEachRunUntilTheSessionIsRotatedAndDeletingClearsThem() {
        val server = StandInServer.start()
        val screen = AppDriver(runsServices = true).skipIntro()
        screen.settingsPage("Сеть")
        screen.tap("Cookies", exact = true)
        screen.signInToYoutube(server)
        assertTrue(YoutubeSession.isEnabled(screen.app))

        // The signed-in account ends in the browser: the next run's cookies come back rotated.
        server.youtubeSignOut()
        screen.tap("Видео", exact = true)
        screen.queueAutomatically("https://www.youtube.com/watch?v=${server.youtubeIds[0]}")
        // The download run must mark the session expired within the wait (120). Settings must then
        // show the expired-session notice.
        screen.waitFor("the expired session", 120) { YoutubeSession.isExpired(screen.app) }
        screen.tap("Настройки", exact = true)
        assertTrue(screen.shows("Сессия YouTube истекла"))

        screen.tap("Удалить cookies")
        screen.tap("Удалить", exact = true)
        screen.waitFor("the cleared session") { screen.shows("Создать cookies") }
        // After deletion neither the expired flag nor cookie use may remain, and getCookie returns
        // null because no youtube.com cookie is left in the jar.
        assertFalse(YoutubeSession.isExpired(screen.app) || YoutubeSession.useCookies(screen.app))
        assertEquals(null, CookieManager.getInstance().getCookie("https://www.youtube.com/"))
    }
}

@RunWith(RobolectricTestRunner::class)
class YoutubeLoginRetryTest {
    @Test
    fun aDownloadThatNeedsSignInOpensTheCookieDialogFromTheHeaderAndIsQueuedAgainFromItsTileOnceSignedIn() {
        val server = StandInServer.start()
        // This id's download fails without an account, so the first attempt must end in the
        // sign-in-needed failure shown on the tile.
        val id = server.signInYoutubeId
        val screen = AppDriver(runsServices = true).skipIntro()
        screen.queueAutomatically("https://www.youtube.com/watch?v=$id")
        screen.waitFor("the failure for sign-in", 120) { screen.shows("Нужен вход в YouTube") }

        screen.tap("Войти в YouTube", exact = true)
        screen.signInToYoutube(server)
        screen.tap("Готово", exact = true)
        screen.tap("Войти заново")
        screen.waitFor("the clip downloaded with the account", 120) { VideoLibrary.videos.value.any { it.id == id } }
        // Success also requires the session to be marked verified, not only the clip to be in the
        // library.
        assertTrue(YoutubeSession.isVerified(screen.app))
    }
}
