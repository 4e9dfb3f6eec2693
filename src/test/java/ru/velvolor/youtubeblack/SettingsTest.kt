/*
 * Drives the settings pages through AppDriver and checks each effect where the rest of the app
 * would read it. Those places are SealDownloadSettings, the app's files and cache, VideoLibrary,
 * the window's system bars and the system LocaleManager. The storage and update tests prepare
 * StandInServer first: a signed-in video offered offline in one, and a published update manifest
 * with its file in the other.
 */
package ru.velvolor.youtubeblack

import android.app.LocaleManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.core.view.WindowCompat
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.velvolor.youtubeblack.standin.StandInServer
import ru.velvolor.youtubeblack.standin.sha256

@RunWith(RobolectricTestRunner::class)
class SettingsAboutTest {
    @Test
    fun aboutShowsTheInstalledVersionAndChecksTheUpdateServer() {
        StandInServer.start()
        val screen = AppDriver().skipIntro()
        screen.settingsPage("О приложении")
        // "Версия 1.0" is the version the About page has to show for the installed app.
        screen.waitFor("the installed version") { screen.shows("Версия 1.0") }
        screen.tap("Проверить обновления")
        // With nothing published, the check is expected to answer that no updates exist yet.
        screen.waitFor("the update server's answer") { screen.shows("Обновления ещё не опубликованы") }
    }
}

@RunWith(RobolectricTestRunner::class)
class SettingsDownloadPagesTest {
    @Test
    fun theCommandAndDirectoryPagesWriteTheSettingsThatDownloadsReadAndClearLeftovers() {
        val screen = AppDriver().skipIntro()
        screen.settingsPage("Папки загрузки")
        screen.tap("Упрощать имена файлов")
        // The toggle writes the setting at once, with no save step.
        assertTrue(SealDownloadSettings.read(screen.app).restrictFilenames)
        // What a broken-off download left behind goes once no download waits.
        val leftover = File(screen.app.filesDir, "youtube-incoming/ybStandIn01/video.mp4.part").apply { parentFile!!.mkdirs(); writeText("part") }
        screen.tap("Очистить временные файлы")
        // exact keeps this match off the row whose label begins with the same word.
        screen.tap("Очистить", exact = true)
        screen.waitFor("the cleared files") { screen.shows("Временные файлы удалены") }
        assertFalse(leftover.parentFile!!.exists())
        screen.tap("Назад")

        screen.settingsPage("Пользовательские команды")
        screen.tap("Новый шаблон")
        screen.type("Имя", "Звук")
        // The field's label asks for parameters only, which is the value read back below as
        // commandTemplate.
        screen.type("Шаблон параметров, не полная команда", "-f 140 --no-mtime")
        screen.tap("Сохранить", exact = true)
        screen.waitFor("the saved template") { screen.shows("-f 140 --no-mtime") }

        // Turning the switch on stores customCommand together with the saved template, and turning
        // it off clears the flag again.
        screen.tap("Использовать свою команду")
        var settings = SealDownloadSettings.read(screen.app)
        assertTrue(settings.customCommand)
        assertEquals("-f 140 --no-mtime", settings.commandTemplate)
        screen.tap("Использовать свою команду")
        settings = SealDownloadSettings.read(screen.app)
        assertFalse(settings.customCommand)

        // A command added in the list below keeps the template saved above: both share one entry.
        screen.type("Название", "Без метаданных")
        screen.type("Команда", "--no-mtime")
        screen.tap("Добавить команду")
        screen.tap("Сохранить", exact = true)
        screen.tap("Назад")
        // Leaving and reopening the page shows only what was persisted, and both entries have to
        // be there.
        screen.settingsPage("Пользовательские команды")
        assertTrue(screen.shows("-f 140 --no-mtime") && screen.shows("Без метаданных"))
        // In selection mode the button beside the toggle asks to delete the checked templates.
        screen.tap("Выбрать несколько")
        assertTrue(screen.shows("Удалить выбранные"))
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
        // offlineId on the catalogue entry is the id the phone copy will carry in VideoLibrary, so
        // the wait below watches for it.
        val offline = CloudLibrary.catalogue.value.videos.single { it.id == id }.offlineId
        screen.waitFor("the offline copy", 60) { VideoLibrary.videos.value.any { it.id == offline } }

        screen.settingsPage("Хранилище")
        screen.tap("Удалить офлайн-копии")
        screen.tap("Удалить", exact = true)
        // "Удалено копий: 1" reports one removed copy, matching the single video downloaded above.
        screen.waitFor("the removed copy", 60) { screen.shows("Удалено копий: 1") }
        assertTrue(VideoLibrary.videos.value.none { it.id == offline })
    }
}

@RunWith(RobolectricTestRunner::class)
class SettingsUpdateNoticeTest {
    @Test
    fun aPublishedUpdateIsOfferedOverTheTabsOpensInAboutAndItsDownloadIsChecked() {
        val server = StandInServer.start()
        // The installed app and the published update are signed with the same certificate.
        val app = RuntimeEnvironment.getApplication()
        // Only the SHA-256 of these bytes has to match signingCertificateSha256 in the manifest
        // below.
        val certificate = "release certificate".toByteArray()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
            SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(certificate))) }
        // The file sits under the host name and path of the url written into stable.json.
        val apk = File(server.dataDir, "hosts/updates.example/app-updates/youtube-black-1.1-2.apk")
            .apply { parentFile!!.mkdirs(); writeBytes(ByteArray(4096) { it.toByte() }) }
        // versionCode 2 with versionName "1.1" is what the notice "Доступна версия 1.1" quotes.
        File(apk.parentFile, "stable.json").writeText(
            JSONObject().put("packageName", app.packageName).put("versionCode", 2).put("versionName", "1.1")
                .put("url", "https://updates.example/app-updates/${apk.name}").put("sha256", sha256(apk.readBytes()))
                .put("size", apk.length()).put("signingCertificateSha256", sha256(certificate)).toString(),
        )
        val screen = AppDriver().skipIntro()
        screen.waitFor("the offer over the tabs", 30) { screen.shows("Доступна версия 1.1") }
        screen.tap("Подробнее")
        screen.waitFor("the update in About") { screen.shows("Скачать обновление") }
        // The download passes its size and SHA-256 checks; the package check refuses an archive that is no signed APK.
        screen.tap("Скачать обновление")
        screen.waitFor("the refused archive") { screen.shows("Некорректный APK") }
        // A refused download must leave nothing in the cache's app-updates folder.
        assertTrue(File(screen.app.cacheDir, "app-updates").list().isNullOrEmpty())
    }
}

@RunWith(RobolectricTestRunner::class)
class SettingsAppearanceTest {
    @Test
    fun theChosenThemePaletteAndLanguageReachTheApp() {
        val screen = AppDriver().skipIntro()
        screen.settingsPage("Оформление")
        screen.tap("Тема", exact = true)
        screen.tap("Светлая")
        val window = screen.controller.get().window
        // The light theme is read back as light status bars on the activity's window.
        screen.waitFor("light system bars") { WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars }
        screen.tap("Палитра", exact = true)
        screen.tap("Яркая")
        screen.tap("Синий")
        screen.waitFor("the chosen hue") { screen.selected("Синий") && screen.shows("Яркая") }

        screen.tap("Язык", exact = true)
        screen.tap("Русский")
        // The language choice has to reach the system LocaleManager as the tag "ru".
        assertEquals("ru", screen.app.getSystemService(LocaleManager::class.java)!!.applicationLocales.toLanguageTags())
    }
}
