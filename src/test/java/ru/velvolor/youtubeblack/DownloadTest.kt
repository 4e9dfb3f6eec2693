/*
 * Exercises the app's video downloading: typed, pasted, shared and queued links, pausing and
 * stopping, the download archive, metered networks, updating the yt-dlp engine, and copying
 * finished files into the phone's Downloads. Most tests start StandInServer, drive the UI through
 * AppDriver, and wait until the shared PendingDownloads queue or VideoLibrary reaches the expected
 * state. DownloadLinkRulesTest runs without Robolectric and checks DownloadLink's rules directly:
 * reducing a site link to one canonical URL, deriving a storage id, and which links and ids are
 * refused. DownloadsMediaStore records MediaStore inserts, so DownloadExportTest can read where
 * the copy was filed while its bytes land in a registered stream.
 */
package ru.velvolor.youtubeblack

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.velvolor.youtubeblack.standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class DownloadLinkTest {
    @Test
    fun aTypedLinkListsTheClipsQualitiesAndIsDownloadedIntoTheLibrary() {
        val server = StandInServer.start()
        // youtubeIds lists the clips the server offers, and this test uses the first.
        val id = server.youtubeIds[0]
        val screen = AppDriver(runsServices = true).skipIntro()
        screen.openChoices("https://www.youtube.com/watch?v=$id")
        assertTrue(screen.shows("Тестовая таблица"))
        // A quality is picked from the listed choices before the download is confirmed.
        screen.tap("360p")
        screen.tap("Скачать", exact = true)
        // The clip enters the library under its own id; the larger limit covers a whole download.
        screen.waitFor("the downloaded clip", 120) { VideoLibrary.videos.value.any { it.id == id } }
        // The metadata file is stored next to the video in library/<id>.
        assertTrue(File(screen.app.filesDir, "library/$id/video.info.json").isFile)
        // The tile must show the title and no queue label, which means it has left the pending
        // list.
        screen.waitFor("its tile") { screen.shows("Тестовая таблица") && !screen.shows("В очереди") }
    }
}

@RunWith(RobolectricTestRunner::class)
class DownloadUnavailableTest {
    @Test
    fun aLinkTheSiteHasNoVideoForEndsInItsMessage() {
        StandInServer.start()
        val screen = AppDriver().skipIntro()
        // A copied link goes into the empty field with the paste button.
        screen.app.getSystemService(ClipboardManager::class.java)!!
            .setPrimaryClip(ClipData.newPlainText("", "https://www.youtube.com/watch?v=zzzzzzzzzzz"))
        // The paste button puts the clipboard text set above into the empty link field.
        screen.tap("Вставить")
        screen.tap("Скачать", exact = true)
        // The site has no video for this id, so the failure text comes from yt-dlp's answer.
        screen.waitFor("yt-dlp's answer", 60) { screen.shows("Видео удалено или недоступно на YouTube.") }
        // A failed link leaves nothing in the pending queue.
        assertTrue(PendingDownloads.entries.value.isEmpty())
    }
}

/**
 * Runs as a plain JUnit test, with no Robolectric runner, because it calls only DownloadLink.
 */
class DownloadLinkRulesTest {
    @Test
    fun linksOfEachSiteNormalizeToOneStorageIdThatRoundTrips() {
        // The surrounding spaces, the short host and the t parameter are all dropped. What is left
        // is the canonical watch URL, and its video id is the storage id.
        val youtube = DownloadLink.normalize(" https://youtu.be/dQw4w9WgXcQ?t=3 ")!!
        assertEquals("https://www.youtube.com/watch?v=dQw4w9WgXcQ", youtube.url)
        assertEquals("dQw4w9WgXcQ", youtube.storageId)
        // An audio_ prefix on the storage id still maps back to the same link.
        assertEquals(youtube, DownloadLink.fromStorageId("audio_dQw4w9WgXcQ"))

        // Each pair is a raw link and the canonical URL it must become. One pair shows the id
        // lowercased, and two show the title path replaced by an underscore.
        listOf(
            "https://rt.pornhub.com/view_video.php?viewkey=ph5f0a" to "https://www.pornhub.com/view_video.php?viewkey=ph5f0a",
            "https://www.xvideos.com/video.abc123/some_title" to "https://www.xvideos.com/video.abc123/_",
            "https://www.xnxx.com/video-k1/title" to "https://www.xnxx.com/video-k1/_",
            "https://embed.redtube.com/?id=42" to "https://www.redtube.com/42",
            "https://www.youporn.com/embed/77/name" to "https://www.youporn.com/watch/77/",
            "https://www.redgifs.com/ifr/BigCat" to "https://www.redgifs.com/watch/bigcat",
        ).forEach { (raw, url) ->
            val link = DownloadLink.normalize(raw)!!
            assertEquals(url, link.url)
            // Normalizing the canonical URL again gives an equal link, so the form is stable.
            assertEquals(link, DownloadLink.normalize(link.url))
            // Each storage id must be accepted both plain and with the audio_ prefix; the id is
            // the assertion's message.
            assertTrue(link.storageId, DownloadLink.validStorageId(link.storageId) && DownloadLink.validStorageId("audio_" + link.storageId))
            // For these links fromStorageId gives null, unlike the video id above.
            assertNull(DownloadLink.fromStorageId(link.storageId))
        }

        // Refused here: a user part, a non-default port, a non-https scheme, a repeated key
        // parameter, and a host outside the supported sites.
        listOf("https://user@youtu.be/dQw4w9WgXcQ", "https://www.youtube.com:8443/watch?v=dQw4w9WgXcQ", "ftp://youtu.be/dQw4w9WgXcQ",
            "https://www.pornhub.com/view_video.php?viewkey=a&viewkey=b", "https://example.com/video1").forEach {
            assertNull(it, DownloadLink.normalize(it))
        }
        // A bare prefix with no id and a path containing ../ are both refused as storage ids.
        assertFalse(DownloadLink.validStorageId("audio_") || DownloadLink.validStorageId("../etc/passwd"))
    }
}

@RunWith(RobolectricTestRunner::class)
class DownloadQueueTest {
    @Test
    fun queuedLinksGetTheirPreviewsAndAPendingTileMovesItsDownloadToTheFrontOfTheQueue() {
        val server = StandInServer.start()
        val screen = AppDriver().skipIntro()
        // Both ids are queued one after the other, without waiting for either to start.
        server.youtubeIds.forEach { screen.queueAutomatically("https://www.youtube.com/watch?v=$it") }
        screen.waitFor("both pending tiles") { screen.shows("В очереди: 2") }
        // Each queued link got its title and thumbnail from the site.
        screen.waitFor("the previews") { PendingDownloads.entries.value.all { File(it.previewPath).isFile } && screen.shows("Цветные полосы") }

        // After this tap the queue's head is the second id, queued last, so that link now goes
        // first.
        screen.tap("Скачать первым")
        assertEquals(server.youtubeIds[1], PendingDownloads.nextQueued()?.downloadId)
        // texts() gives the screen's text in order, and the title must sit directly before the
        // position label. For example, title at 4 and label at 5 gives 4 + 1 == 5.
        screen.waitFor("the tile's new place") { screen.texts().let { it.indexOf("Цветные полосы") + 1 == it.indexOf("В очереди: 1") } }
    }
}

@RunWith(RobolectricTestRunner::class)
class DownloadPauseAllTest {
    @Test
    fun pausingAllStopsTheSectionsQueueAndResumingAllFinishesIt() {
        val server = StandInServer.start()
        val screen = AppDriver(runsServices = true).skipIntro()
        // Pausing is triggered right after queueing, while the downloads may still be starting.
        server.youtubeIds.forEach { screen.queueAutomatically("https://www.youtube.com/watch?v=$it") }
        screen.tap("Меню")
        screen.tap("Приостановить загрузки")
        // isNotEmpty stops the none check from passing on an empty list; every entry must be
        // neither queued nor busy.
        screen.waitFor("the paused downloads") { PendingDownloads.entries.value.let { it.isNotEmpty() && it.none { e -> e.queued || e.busy } } }
        screen.waitFor("the paused tile") { screen.shows("Загрузка приостановлена") }

        screen.tap("Меню")
        screen.tap("Возобновить загрузки")
        // Resuming must finish every clip the server offers; containsAll ignores order and any
        // other library entries.
        screen.waitFor("both clips downloaded", 180) { VideoLibrary.videos.value.map { it.id }.containsAll(server.youtubeIds) }
    }
}

@RunWith(RobolectricTestRunner::class)
class DownloadEngineUpdateTest {
    @Test
    fun theGeneralSettingsInstallTheLatestEngineReleaseOfTheChosenChannel() {
        val server = StandInServer.start()
        val screen = AppDriver().skipIntro()
        // The yt-dlp binary lives under noBackupFilesDir, and the wait lets the app finish
        // preparing it.
        val engine = File(screen.app.noBackupFilesDir, "youtubedl-android/yt-dlp/yt-dlp")
        screen.waitFor("the prepared engine", 60) { engine.isFile }
        // The prepared binary is copied into the server's data under a nightly-builds release
        // path, so the update has a release to fetch.
        engine.copyTo(File(server.dataDir, "github/yt-dlp/yt-dlp-nightly-builds/2026.12.01/yt-dlp"), overwrite = true)

        screen.settingsPage("Общие")
        screen.tap("Обновить yt-dlp")
        // The settings page then names the installed release.
        screen.waitFor("the installed release", 60) { screen.shows("yt-dlp 2026.12.01") }
    }
}

@RunWith(RobolectricTestRunner::class)
class DownloadArchiveTest {
    @Test
    fun aLinkWrittenIntoTheArchiveIsSkippedWhileTheArchiveIsOn() {
        val server = StandInServer.start()
        val id = server.youtubeIds[0]
        val screen = AppDriver(runsServices = true).skipIntro()
        screen.settingsPage("Общие")
        // This turns the download archive on before it is edited.
        screen.tap("Архив загрузок", exact = true)
        screen.tap("Редактировать архив")
        screen.waitFor("the archive editor") { screen.shows("Строки: источник ID_ролика") }
        // One line per entry, in the format the hint shows: the source, then the video id.
        screen.type("Строки: источник ID_ролика", "youtube $id")
        screen.tap("OK", exact = true)
        // The editor closing shows that the archive was saved.
        screen.waitFor("the saved archive") { !screen.shows("Строки: источник ID_ролика") }

        screen.tap("Видео", exact = true)
        screen.queueAutomatically("https://www.youtube.com/watch?v=$id")
        screen.waitFor("the archived link's tile", 60) { screen.shows("Ролик уже есть в архиве скачиваний.") }
        // The archived link never reaches the library.
        assertTrue(VideoLibrary.videos.value.none { it.id == id })
    }
}

@RunWith(RobolectricTestRunner::class)
class DownloadMeteredTest {
    @Test
    fun withoutMobileDataADownloadWaitsOnAMeteredNetworkAndStartsWhenItIsFree() {
        val server = StandInServer.start()
        val id = server.youtubeIds[1]
        val screen = AppDriver(runsServices = true).skipIntro()
        screen.settingsPage("Сеть")
        // The test relies on this tap leaving mobile data disallowed, so that a metered network
        // holds the download.
        screen.tap("Разрешить мобильную сеть")
        screen.tap("Видео", exact = true)

        // The link is queued only after the network is metered, so the download waits from the
        // start.
        screen.network(metered = true)
        screen.queueAutomatically("https://www.youtube.com/watch?v=$id")
        screen.waitFor("the waiting tile") { screen.shows("Ждёт подходящую сеть") }
        // Making the network unmetered is what lets the waiting download begin.
        screen.network(metered = false)
        screen.waitFor("the downloaded clip", 60) { VideoLibrary.videos.value.any { it.id == id } }
    }
}

@RunWith(RobolectricTestRunner::class)
class DownloadPlaylistTest {
    @Test
    fun aSharedPlaylistIsConfirmedWithWholePlaylistsOnAndEachEntryQueued() {
        val server = StandInServer.start()
        val screen = AppDriver().skipIntro()
        screen.settingsPage("Общие")
        // Whole-playlist mode must be on for the shared playlist to be confirmed and expanded into
        // entries.
        screen.tap("Скачивать плейлисты целиком")
        screen.tap("Видео", exact = true)

        // A plain-text share carrying the playlist link, as another app would send it.
        val share = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "https://www.youtube.com/playlist?list=${server.playlistId}")
        screen.deliver(share)
        // The playlist's title comes back from yt-dlp before the confirmation's download button is
        // used.
        screen.waitFor("the playlist from yt-dlp", 60) { screen.shows("Плейлист стенда") }
        screen.tap("Скачать", exact = true)
        // Comparing sets ignores queue order; every clip the server offers must appear as an
        // entry.
        screen.waitFor("its entries queued") { PendingDownloads.entries.value.map { it.videoId }.toSet() == server.youtubeIds.toSet() }
    }
}

@RunWith(RobolectricTestRunner::class)
class DownloadTileStopTest {
    @Test
    fun aRunningDownloadIsStoppedFromItsTileAndThenDiscarded() {
        val server = StandInServer.start()
        val screen = AppDriver(runsServices = true).skipIntro()
        screen.queueAutomatically("https://www.youtube.com/watch?v=${server.youtubeIds[0]}")
        // The stop button on the tile shows that the download is running.
        screen.waitFor("the running download", 60) { screen.shows("Остановить") }
        screen.tap("Остановить")
        screen.waitFor("the stopped tile", 60) { screen.shows("Загрузка приостановлена") }

        // On the paused tile, delete discards the pending download.
        screen.tap("Удалить")
        screen.waitFor("the discarded download") { PendingDownloads.entries.value.isEmpty() && !screen.shows("Загрузка приостановлена") }
        // Nothing from the stopped download reached the library.
        assertTrue(VideoLibrary.videos.value.isEmpty())
    }
}

/** The phone's media store as Android keeps Downloads: any file under Download/ (the host's fake files video only under DCIM, Movies or Pictures). */
class DownloadsMediaStore : ContentProvider() {
    /**
     * Holds the values of every insert, in order, for the test to read after the export.
     */
    val rows = ArrayList<ContentValues>()
    override fun onCreate() = true
    /**
     * Ids start at 1 and grow with each insert, so the first insert's uri ends in 1, matching the
     * stream DownloadExportTest registers. The values are copied into a new ContentValues.
     */
    override fun insert(uri: Uri, values: ContentValues?) = ContentUris.withAppendedId(uri, rows.size + 1L).also { rows += ContentValues(values) }
    /**
     * Every update reports one changed row, whatever it asks for.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 1
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    /**
     * No query returns a cursor.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
}

@RunWith(RobolectricTestRunner::class)
class DownloadExportTest {
    @Test
    fun outsideTheLibraryOnlyModeADownloadIsCopiedIntoItsSitesFolderInDownloads() {
        val server = StandInServer.start()
        val id = server.youtubeIds[0]
        val screen = AppDriver(runsServices = true).skipIntro()
        // Registered under MediaStore's authority, so the app's inserts into Downloads reach this
        // provider.
        val store = Robolectric.setupContentProvider(DownloadsMediaStore::class.java, MediaStore.AUTHORITY)
        val copy = ByteArrayOutputStream()
        // The first insert's uri is id 1 under Downloads, so whatever the app writes there lands
        // in copy.
        shadowOf(screen.app.contentResolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), copy)
        screen.settingsPage("Папки загрузки")
        // The test relies on this tap turning library-only mode off and the next tap turning
        // per-site subfolders on.
        screen.tap("Только в библиотеке приложения")
        screen.tap("Подпапки по сайтам")
        screen.tap("Видео", exact = true)

        screen.queueAutomatically("https://www.youtube.com/watch?v=$id")
        screen.waitFor("the downloaded clip", 120) { VideoLibrary.videos.value.any { it.id == id } }
        // single also requires exactly one insert; the path is the app's folder in Download
        // followed by the site's subfolder.
        assertEquals("Download/YouTube Black/YouTube", store.rows.single().getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        // The exported bytes must equal the library's video.mp4 byte for byte.
        assertArrayEquals(File(screen.app.filesDir, "library/$id/video.mp4").readBytes(), copy.toByteArray())
    }
}
