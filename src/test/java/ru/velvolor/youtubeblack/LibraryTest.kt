/*
 * Holds fixtures shared by the package's test classes, then tests the library screen. phoneVideo
 * lays out a downloaded item as a folder with placeholder media and its info JSON. clip adds or
 * replaces real media made by an ffmpeg process. signInMainServer saves the account token, and
 * otherPhone calls the server's HTTP API directly. The AppDriver extensions wrap dock, tile-menu
 * and settings gestures. The tests follow a fixed order: start StandInServer, write files and sign
 * in, then build the AppDriver. They check both the screen and state holders such as
 * PendingDownloads, PendingServerTransfers, VideoCollections and CloudLibrary.
 */
package ru.velvolor.youtubeblack

import android.content.Intent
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

/** A phone file as a finished download leaves it: filesDir/library/<id>/video.info.json and its media. */
internal fun phoneVideo(id: String, title: String, audio: Boolean = false, link: String = "", seconds: Int = 3): File {
    // Each id gets one folder under filesDir/library; mkdirs does nothing if the folder already
    // exists.
    val dir = File(RuntimeEnvironment.getApplication().filesDir, "library/$id").apply { mkdirs() }
    val media = if (audio) "audio.m4a" else "video.mp4"
    // These are 2048 counting bytes, not playable media; tests that need to play or render the
    // file write over it with clip.
    File(dir, media).writeBytes(ByteArray(2048) { it.toByte() })
    // media_file names the file written beside it, and media_type follows audio. duration is in
    // seconds, and webpage_url stays blank unless a link is given.
    File(dir, "video.info.json").writeText(
        JSONObject().put("title", title).put("uploader", "Автор").put("media_file", media)
            .put("media_type", if (audio) "audio" else "video").put("duration", seconds).put("webpage_url", link).toString(),
    )
    // The folder is returned so callers can put a clip in it, check that it exists or change its
    // modified time.
    return dir
}

/** Signs the app's account in on the stand-in's main server, as a finished Telegram sign-in does. */
internal fun signInMainServer(token: String) {
    // The account is bound to ServerProfiles.DEFAULT_ORIGIN and saved as the token plus a profile
    // carrying StandInServer.TELEGRAM_ID.
    Account(RuntimeEnvironment.getApplication(), origin = ServerProfiles.DEFAULT_ORIGIN).save(
        JSONObject().put("token", token).put("profile", JSONObject().put("telegram_id", StandInServer.TELEGRAM_ID)),
    )
}

/** Types [link] into the dock and queues it from the options sheet without waiting for its choices. */
internal fun AppDriver.queueAutomatically(link: String) {
    type("Ссылка на видео", link)
    // exact = true keeps the tap off other labels that contain the same word.
    tap("Скачать", exact = true)
    waitFor("the options sheet") { shows("Скачать автоматически") }
    // This queues with the sheet's automatic choice instead of picking a quality.
    tap("Скачать автоматически")
}

/** Types [link] into the dock and opens its options sheet once yt-dlp has listed the clip's qualities. */
internal fun AppDriver.openChoices(link: String) {
    type("Ссылка на видео", link)
    tap("Скачать", exact = true)
    // The 360p option appears only after the qualities are listed, which is why this wait is
    // longer, at 60.
    waitFor("the clip's choices from yt-dlp", 60) { shows("360p") }
}

/** Asks the server as another phone of the account would: [method] on [path] with [token] and [body]; gives the status. */
internal fun otherPhone(method: String, path: String, token: String, body: JSONObject? = null): Int =
    (java.net.URL("https://server.example$path").openConnection() as javax.net.ssl.HttpsURLConnection).run {
        requestMethod = method
        setRequestProperty("Authorization", "Bearer $token")
        if (body != null) {
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            outputStream.use { it.write(body.toString().toByteArray()) }
        }
        // Reading responseCode sends the request and returns error statuses as numbers instead of
        // throwing; the connection is closed before the code is handed back.
        responseCode.also { disconnect() }
    }

/** Opens the phone tile [title] in the player from its menu. */
internal fun AppDriver.watch(title: String) {
    waitFor("the tile") { shows(title) }
    // The tile menu's label ends with the title, so title must match the tile's text exactly.
    tap("Действия с видео $title")
    tap("Смотреть")
}

/** Opens the settings page titled [title] from the settings tab. */
internal fun AppDriver.settingsPage(title: String) {
    tap("Настройки", exact = true)
    tap(title, exact = true)
}

/** A clip of [seconds] made by ffmpeg: a test picture, or a tone when [name] is an .m4a. */
internal fun clip(dir: File, name: String = "clip.mp4", seconds: Int = 1): File {
    val out = File(dir, name)
    // A .m4a name gets a sine tone lasting seconds. Any other name gets a 64×64 test pattern at 10
    // frames a second in yuv420p, so seconds = 1 gives 10 frames.
    val source = if (name.endsWith(".m4a")) listOf("sine=duration=$seconds") else listOf("testsrc=duration=$seconds:size=64x64:rate=10", "-pix_fmt", "yuv420p")
    // -nostdin keeps ffmpeg off the test's input, -y lets it overwrite an existing file such as
    // phoneVideo's placeholder, and -v error limits its output to errors.
    val made = ProcessBuilder(
        listOf("ffmpeg", "-nostdin", "-y", "-v", "error", "-f", "lavfi", "-i") + source + out.path,
    ).inheritIO().start().waitFor()
    // A non-zero exit fails the test with IllegalStateException.
    check(made == 0)
    return out
}

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    @Test
    fun phoneFilesAndServerVideosShowInOneGridAndARefreshRescansBoth() {
        val server = StandInServer.start()
        phoneVideo("yt_AAAAAAAAAAA", "Закат над морем")
        signInMainServer(server.signIn())
        // addVideo returns the server video's id, which is used below to find its thumbnail.
        val id = server.addVideo(clip(server.dataDir), "Ролик с сервера")

        val screen = AppDriver().skipIntro()
        screen.waitFor("both copies") { screen.shows("Закат над морем") && screen.shows("Ролик с сервера") }
        // The server copy shows its "На сервере" text alongside the phone tile.
        assertTrue(screen.shows("На сервере"))
        // The server tile's thumbnail is fetched into the owner's previews.
        val previews = File(CloudLibrary.directory(CloudLibrary.credentials()!!.owner), "previews")
        // Thumbnail file names start with the video id and an underscore. listFiles gives null
        // while the folder is missing, hence orEmpty.
        screen.waitFor("the cached thumbnail") { previews.listFiles().orEmpty().any { it.name.startsWith("${id}_") && it.length() > 0 } }
        assertFalse(screen.shows("Пока нет видео"))

        // Both additions come after the first scan, so only the menu's refresh can bring them in.
        phoneVideo("BBBBBBBBBBB", "Новый файл")
        server.addVideo(clip(server.dataDir, "second.mp4"), "Второй с сервера")
        screen.tap("Меню")
        screen.tap("Обновить")
        screen.waitFor("the rescanned library") { screen.shows("Новый файл") && screen.shows("Второй с сервера") }
    }
}

@RunWith(RobolectricTestRunner::class)
class LibraryAddByLinkTest {
    @Test
    fun aLinkTypedInTheDockIsQueuedAndTheDownloadServiceStarted() {
        val server = StandInServer.start()
        val screen = AppDriver().skipIntro()
        // The empty-library text shows before anything is queued.
        assertTrue(screen.shows("Пока нет видео"))
        val link = "https://www.youtube.com/watch?v=${server.youtubeIds[0]}"
        screen.queueAutomatically(link)
        // The entry is matched by the exact link typed.
        screen.waitFor("the queued download") { PendingDownloads.entries.value.any { it.sourceUrl == link } }
        // nextStartedService takes the first service the app started, and that must be
        // DownloadService.
        assertEquals(DownloadService::class.java.name, shadowOf(screen.app).nextStartedService.component?.className)
        screen.waitFor("its tile") { screen.shows("В очереди: 1") }
    }
}

@RunWith(RobolectricTestRunner::class)
class LibrarySharedLinkTest {
    @Test
    fun aSharedLinkOpensTheConfirmationSheetAndIsQueued() {
        val server = StandInServer.start()
        val id = server.youtubeIds[0]
        // The short link sits inside other words of a plain-text share.
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Смотри https://youtu.be/$id")
        val screen = AppDriver().skipIntro()
        screen.deliver(share)
        screen.waitFor("the options sheet") { screen.shows("Только аудио") }
        screen.tap("Скачать", exact = true)
        // The entry is matched by video id, since the shared text is not a bare link.
        screen.waitFor("the queued download") { PendingDownloads.entries.value.any { it.videoId == id } }
    }
}

@RunWith(RobolectricTestRunner::class)
class LibraryDeleteTest {
    @Test
    fun aTileMenuDeletesThePhoneCopyAfterConfirming() {
        StandInServer.start()
        val folder = phoneVideo("AAAAAAAAAAA", "Закат над морем")
        val screen = AppDriver().skipIntro()
        screen.waitFor("the tile") { screen.shows("Закат над морем") }
        screen.tap("Действия с видео Закат над морем")
        screen.tap("Удалить", exact = true)
        // The confirmation is showing, and the folder stays until a choice is made.
        assertTrue(screen.shows("Удалить?"))
        assertTrue(folder.exists())
        // Choosing the phone copy removes the whole folder along with the tile.
        screen.tap("С телефона")
        screen.waitFor("the deletion") { !folder.exists() && !screen.shows("Закат над морем") }
    }
}

@RunWith(RobolectricTestRunner::class)
class LibrarySelectionTest {
    @Test
    fun selectedEntriesAreDeletedTogether() {
        StandInServer.start()
        val first = phoneVideo("BBBBBBBBBBB", "Первый")
        val second = phoneVideo("CCCCCCCCCCC", "Второй")
        val screen = AppDriver().skipIntro()
        screen.waitFor("the tiles") { screen.shows("Первый") && screen.shows("Второй") }
        // A long press starts selection, and the next tap adds a tile to it instead of opening
        // that tile.
        screen.longPress("Первый")
        screen.tap("Второй")
        assertTrue(screen.shows("Выбрано: 2"))
        screen.tap("Удалить выбранное")
        // The delete choice carries the selection's count.
        screen.tap("С телефона · 2")
        screen.waitFor("both deleted") { !first.exists() && !second.exists() }
        // Deleting ends selection mode.
        assertFalse(screen.shows("Выбрано"))
    }
}

@RunWith(RobolectricTestRunner::class)
class LibraryTileActionsTest {
    @Test
    fun aTileSendsItsVideoToTheServerPausesAndDropsTheTransferAsksForItsAudioAndStarsItIntoFavourites() {
        val server = StandInServer.start()
        // Only this phone video carries a source link.
        phoneVideo("DDDDDDDDDDD", "Горная река", link = "https://www.youtube.com/watch?v=DDDDDDDDDDD")
        signInMainServer(server.signIn())
        val screen = AppDriver().skipIntro()
        screen.waitFor("the tile") { screen.shows("Горная река") }

        screen.tap("Действия с видео Горная река")
        screen.tap("Отправить на сервер")
        // The upload is keyed by the folder id as localId.
        screen.waitFor("the queued upload") { PendingServerTransfers.entries.value.any { it.localId == "DDDDDDDDDDD" } }
        screen.tap("Действия с видео Горная река")
        screen.tap("Приостановить передачу")
        // Pausing keeps the transfer but takes it out of the queue; single also checks that only
        // one transfer exists.
        assertFalse(PendingServerTransfers.entries.value.single().state.queued)
        screen.tap("Действия с видео Горная река")
        screen.tap("Убрать передачу")
        assertTrue(PendingServerTransfers.entries.value.isEmpty())

        screen.tap("Действия с видео Горная река")
        screen.tap("Скачать аудио")
        screen.waitFor("the options sheet for the source") { screen.shows("Только аудио") }
        // The sheet opens with its audio-only option already selected.
        assertTrue(screen.selected("Только аудио"))
        screen.tap("Close sheet")
        screen.tap("В избранное")
        screen.tap("Избранное", exact = true)
        // The favourites tab lists the starred tile and no longer shows its "Ваше избранное" text.
        screen.waitFor("the favourites tab") { screen.shows("Ваше избранное").not() && screen.shows("Горная река") }
    }
}

@RunWith(RobolectricTestRunner::class)
class LibraryHeaderTest {
    @Test
    fun theMenuSortsByTitleAndTheSearchFilters() {
        StandInServer.start()
        // The two folder times differ by 100 000 ms, so Яблоня is the newer one.
        phoneVideo("FFFFFFFFFFF", "Абрикос").setLastModified(1_700_000_000_000)
        phoneVideo("EEEEEEEEEEE", "Яблоня").setLastModified(1_700_000_100_000)
        val screen = AppDriver().skipIntro()
        screen.waitFor("the tiles") { screen.shows("Яблоня") && screen.shows("Абрикос") }
        // Newest first, then by title.
        assertTrue(screen.texts().indexOf("Яблоня") < screen.texts().indexOf("Абрикос"))
        screen.tap("Меню")
        screen.tap("По названию")
        // By title Абрикос comes first, since А precedes Я.
        assertTrue(screen.texts().indexOf("Абрикос") < screen.texts().indexOf("Яблоня"))
        screen.tap("Меню")
        screen.tap("Сначала новые")
        screen.tap("Поиск")
        // The lowercase query still finds Яблоня, so the search ignores case, and Абрикос drops
        // out.
        screen.type("Поиск по видео", "ябл")
        assertTrue(screen.shows("Яблоня"))
        assertFalse(screen.shows("Абрикос"))
    }
}

@RunWith(RobolectricTestRunner::class)
class LibraryCollectTest {
    @Test
    fun aSelectionIsCollectedIntoANewCollection() {
        val server = StandInServer.start()
        phoneVideo("GGGGGGGGGGG", "Морской берег")
        phoneVideo("HHHHHHHHHHH", "Лесная тропа")
        signInMainServer(server.signIn())
        val screen = AppDriver().skipIntro()
        // Collections must be loaded before the add dialog is opened.
        screen.waitFor("the tiles and the collections") { screen.shows("Лесная тропа") && VideoCollections.state.value.loaded }
        screen.longPress("Морской берег")
        screen.tap("В коллекцию")
        assertTrue(screen.shows("Добавить в подборку"))
        // The first Создать opens the new-collection form; the second, after the name is typed,
        // creates the collection.
        screen.tap("Создать")
        screen.type("Название", "Море")
        screen.tap("Создать")
        screen.waitFor("the report") { screen.shows("Добавлено в подборку") }
        screen.tap("Подборки")
        // The new collection lists only the selected video.
        screen.tap("Море", exact = true)
        screen.waitFor("the collection's entries") { screen.shows("Морской берег") && !screen.shows("Лесная тропа") }
    }
}

@RunWith(RobolectricTestRunner::class)
class LibraryServerTileTest {
    @Test
    fun aServerTileQueuesAnOfflineCopyAndDeletesFromTheServerAfterConfirming() {
        val server = StandInServer.start()
        signInMainServer(server.signIn())
        val id = server.addVideo(clip(server.dataDir), "Ролик на сервере")
        val screen = AppDriver().skipIntro()
        screen.waitFor("the server tile") { screen.shows("Ролик на сервере") }

        // The server tile's menu is matched by the bare label, with no title.
        screen.tap("Действия с видео", exact = true)
        screen.tap("Скачать для офлайн")
        // The offline copy is queued as a transfer whose remote id is the server video's.
        screen.waitFor("the queued offline copy") { PendingServerTransfers.entries.value.any { it.remote?.id == id } }

        screen.tap("Действия с видео", exact = true)
        screen.tap("Удалить с сервера")
        screen.tap("С сервера")
        // The video must be gone from the screen and from the cached catalogue alike.
        screen.waitFor("the deletion") { !screen.shows("Ролик на сервере") && CloudLibrary.catalogue.value.videos.none { it.id == id } }
    }
}
