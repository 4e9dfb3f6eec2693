package ru.velvolor.youtubeblack

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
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

@RunWith(RobolectricTestRunner::class)
class SettingsDownloadPagesTest {
    @Test
    fun theCommandAndDirectoryPagesWriteTheSettingsThatDownloadsRead() {
        val screen = AppDriver().skipIntro()
        screen.settingsPage("Папки загрузки")
        screen.tap("Упрощать имена файлов")
        assertTrue(SealDownloadSettings.read(screen.app).restrictFilenames)
        screen.tap("Назад")

        screen.settingsPage("Пользовательские команды")
        screen.tap("Новый шаблон")
        screen.type("Имя", "Звук")
        screen.type("Шаблон параметров, не полная команда", "-f 140 --no-mtime")
        screen.tap("Сохранить", exact = true)
        screen.waitFor("the saved template") { screen.shows("-f 140 --no-mtime") }

        screen.tap("Использовать свою команду")
        var settings = SealDownloadSettings.read(screen.app)
        assertTrue(settings.customCommand)
        assertEquals("-f 140 --no-mtime", settings.commandTemplate)
        screen.tap("Использовать свою команду")
        settings = SealDownloadSettings.read(screen.app)
        assertFalse(settings.customCommand)
    }
}

@RunWith(RobolectricTestRunner::class)
class SettingsStorageTest {
    @Test
    fun offlineCopiesThatTheServerHoldsAreRemovedFromThePhoneAfterConfirming() {
        val server = StandInServer.start()
        signInMainServer(server.signIn())
        val id = server.addVideo(clip(server.dataDir), "Старая мельница")
        val screen = AppDriver(runsServices = true).skipIntro()
        screen.waitFor("the server tile") { screen.shows("Старая мельница") }
        screen.tap("Действия с видео", exact = true)
        screen.tap("Скачать для офлайн")
        val offline = CloudLibrary.catalogue.value.videos.single { it.id == id }.offlineId
        screen.waitFor("the offline copy", 60) { VideoLibrary.videos.value.any { it.id == offline } }

        screen.settingsPage("Хранилище")
        screen.tap("Удалить офлайн-копии")
        screen.tap("Удалить", exact = true)
        screen.waitFor("the removed copy", 60) { screen.shows("Удалено копий: 1") }
        assertTrue(VideoLibrary.videos.value.none { it.id == offline })
    }
}
