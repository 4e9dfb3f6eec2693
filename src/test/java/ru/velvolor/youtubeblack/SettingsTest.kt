package ru.velvolor.youtubeblack

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.velvolor.youtubeblack.standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class SettingsAboutTest {
    @Test
    fun aboutShowsTheInstalledVersionAndChecksTheUpdateServer() {
        StandInServer.start()
        val screen = AppDriver().skipIntro()
        screen.settingsPage("О приложении")
        screen.waitFor("the installed version") { screen.shows("Версия 1.0") }
        screen.tap("Проверить обновления")
        screen.waitFor("the update server's answer") { screen.shows("Обновления ещё не опубликованы") }
    }
}
