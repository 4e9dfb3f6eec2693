/*
 * Drives the app end to end under Robolectric to check its server features: uploading a phone
 * video, streaming a server video and keeping an offline copy, sharing a link, signing out on a
 * refused token, pausing an upload after a network change, and deleting a video that is already
 * gone. Each test starts StandInServer, signs in with signInMainServer and then builds an
 * AppDriver, in that order. Progress is watched through waitFor, which polls shared singletons
 * such as CloudLibrary, PendingServerTransfers and VideoLibrary, or the screen's text.
 * openServerPlayer bundles the common server-video setup and returns the driver together with the
 * video's id.
 */
package ru.velvolor.youtubeblack

import android.app.NotificationManager
import android.content.Intent
import java.io.File
import java.io.RandomAccessFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.velvolor.youtubeblack.standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class CloudUploadTest {
    @Test
    fun aPhoneVideoSentFromItsTileIsUploadedAndShowsAsOnTheServer() {
        val server = StandInServer.start()
        // The phone video is created before the AppDriver is built, so its tile can appear on the
        // first screen.
        phoneVideo("JJJJJJJJJJJ", "Речной порог")
        signInMainServer(server.signIn())
        // runsServices = true is passed wherever a transfer must actually run; the sign-out and
        // delete tests build the driver without it.
        val screen = AppDriver(runsServices = true).skipIntro()
        screen.waitFor("the tile") { screen.shows("Речной порог") }

        screen.tap("Действия с видео Речной порог")
        screen.tap("Отправить на сервер")
        // The wait needs both conditions. The title can appear in the catalogue before the pending
        // entry is cleared, and an empty PendingServerTransfers also holds before anything is
        // queued.
        screen.waitFor("the uploaded video in the catalogue", 60) {
            CloudLibrary.catalogue.value.videos.any { it.title == "Речной порог" } && PendingServerTransfers.entries.value.isEmpty()
        }
        // The actions menu is reopened after the upload and must now carry the on-server marker.
        screen.tap("Действия с видео Речной порог")
        screen.waitFor("the tile marked as on the server") { screen.shows("На сервере") }
    }
}

/** Opens the stand-in's one server video in the server player and waits until its stream is read. */
internal fun openServerPlayer(title: String, seconds: Int = 1): Pair<AppDriver, Long> {
    // Starts its own server and signs in, so callers need no setup first; seconds sets the length
    // of the clip the server holds.
    val server = StandInServer.start()
    signInMainServer(server.signIn())
    // addVideo returns the id that CloudLibrary's catalogue uses for this video, which callers
    // match later.
    val id = server.addVideo(clip(server.dataDir, seconds = seconds), title)
    val screen = AppDriver(runsServices = true).skipIntro()
    screen.waitFor("the server tile") { screen.shows(title) }
    // Tapping the title opens the player, and the close-player label is taken as the sign that the
    // player is up.
    screen.tap(title)
    screen.waitFor("the player") { screen.shows("Закрыть плеер") }
    return screen to id
}

@RunWith(RobolectricTestRunner::class)
class CloudStreamTest {
    @Test
    fun aServerVideoStreamsInItsPlayerAndItsOfflineActionKeepsACopyOnThePhone() {
        // The default one-second clip is why the duration check below accepts only 900 to 1100, a
        // window around 1000.
        val (screen, id) = openServerPlayer("Поток с сервера")
        // The duration comes from the stream's own header, read with the account's token.
        screen.waitFor("the stream's duration") { screen.videoPlayer()?.duration?.let { it in 900..1100 } == true }

        screen.tap("Действия с видео", exact = true)
        screen.tap("Скачать для офлайн")
        // single fails the test unless exactly one catalogue video has this id; its offlineId is
        // the id the kept copy must carry in VideoLibrary.
        val video = CloudLibrary.catalogue.value.videos.single { it.id == id }
        screen.waitFor("the offline copy", 60) { VideoLibrary.videos.value.any { it.id == video.offlineId } }
        // Once the copy exists, the offline action is no longer offered.
        assertFalse(screen.shows("Скачать для офлайн"))
    }
}

@RunWith(RobolectricTestRunner::class)
class CloudShareTest {
    @Test
    fun theServerPlayerSharesAnOrdinaryVideoAsALinkOnItsServer() {
        val (screen, _) = openServerPlayer("Ссылка на ролик")
        screen.tap("Поделиться", exact = true)
        screen.tap("Обычным видео")
        screen.waitFor("the chooser") { shadowOf(screen.app).peekNextStartedActivity() != null }
        // nextStartedActivity takes the intent that the wait above only peeked at.
        val chooser = shadowOf(screen.app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real send intent in EXTRA_INTENT, and the shared link is that
        // inner intent's EXTRA_TEXT; if either is absent, !! fails the test.
        val link = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The link is passed as the message so that a mismatch prints it; only the server's
        // share-path prefix is checked.
        assertTrue(link, link.startsWith("https://server.example/share/"))
    }
}

@RunWith(RobolectricTestRunner::class)
class CloudSignOutTest {
    @Test
    fun aTokenTheServerRefusesSignsTheAccountOutWhenTheLibraryLoads() {
        StandInServer.start()
        // The server refuses the catalogue request made with this token, which it never issued.
        signInMainServer("a-token-the-server-never-gave")
        val screen = AppDriver().skipIntro()
        screen.waitFor("the refused catalogue to sign the account out") { CloudLibrary.credentials() == null }
        // Clearing CloudLibrary's in-memory credentials is not enough: the token must also be gone
        // from the Account stored for the default origin, which is read back here from storage.
        assertFalse(Account(screen.app, origin = ServerProfiles.DEFAULT_ORIGIN).load().has("token"))
    }
}

@RunWith(RobolectricTestRunner::class)
class CloudTransferNetworkTest {
    @Test
    fun aNetworkChangeRequeuesARunningUploadAndTheNotificationsCancelPausesIt() {
        val server = StandInServer.start()
        // 256L shl 20 is 256 × 1,048,576 = 268,435,456 bytes, a 256 MiB file, large enough that
        // the upload is still running when the network changes below.
        RandomAccessFile(File(phoneVideo("KKKKKKKKKKK", "Длинная запись"), "video.mp4"), "rw").use { it.setLength(256L shl 20) }
        signInMainServer(server.signIn())
        val screen = AppDriver(runsServices = true).skipIntro()
        screen.waitFor("the tile") { screen.shows("Длинная запись") }
        screen.tap("Действия с видео Длинная запись")
        screen.tap("Отправить на сервер")
        screen.waitFor("the running upload") { CloudLibrary.transfer.value.busy }

        // Switching to a metered, non-Wi-Fi network is what sends the running upload back to
        // waiting.
        screen.network(metered = true, wifi = false)
        screen.waitFor("the upload waiting for the new network") { CloudLibrary.transfer.value.waitingNetwork }
        // Seeing the in-progress message again shows that the upload was requeued and restarted on
        // the new network rather than dropped.
        screen.waitFor("the upload running again") { CloudLibrary.transfer.value.message == "Отправляем на сервер" }
        // Collects the actions of every posted notification; single requires exactly one titled
        // Отмена, and sending its PendingIntent acts as the user's tap.
        shadowOf(screen.app.getSystemService(NotificationManager::class.java)).allNotifications
            .flatMap { it.actions.orEmpty().toList() }.single { it.title == "Отмена" }.actionIntent.send()
        screen.waitFor("the paused upload") { PendingServerTransfers.entries.value.single().state.message == "Передача приостановлена" }
        // The paused entry is no longer marked queued, unlike an upload waiting for a network.
        assertFalse(PendingServerTransfers.entries.value.single().state.queued)
    }
}

@RunWith(RobolectricTestRunner::class)
class CloudDeleteGoneTest {
    @Test
    fun aServerVideoAlreadyDeletedElsewhereCountsAsDeleted() {
        val server = StandInServer.start()
        val token = server.signIn()
        signInMainServer(token)
        val id = server.addVideo(clip(server.dataDir), "Ушедший ролик")
        val screen = AppDriver().skipIntro()
        screen.waitFor("the server tile") { screen.shows("Ушедший ролик") }
        // Another phone of the same account deletes it first.
        assertEquals(200, otherPhone("DELETE", "/api/mobile/videos/$id", token))

        // The server has already dropped this video, so the app's delete targets a missing id; the
        // final wait passes only if the app still removes the video from the screen and the
        // catalogue.
        screen.tap("Действия с видео", exact = true)
        screen.tap("Удалить с сервера")
        screen.tap("С сервера")
        screen.waitFor("the deletion") { !screen.shows("Ушедший ролик") && CloudLibrary.catalogue.value.videos.none { it.id == id } }
    }
}
