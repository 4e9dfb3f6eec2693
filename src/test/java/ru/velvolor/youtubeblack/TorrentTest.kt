package ru.velvolor.youtubeblack

import android.Manifest
import android.content.ClipboardManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.velvolor.youtubeblack.standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class TorrentSeedScreenTest {
    @Test
    fun aTilesSeedActionOpensTheSeedScreenAndBackReturnsToTheLibrary() {
        StandInServer.start()
        clip(phoneVideo("OOOOOOOOOOO", "Речная заводь"), "video.mp4")
        val screen = AppDriver().skipIntro()
        screen.waitFor("the tile") { screen.shows("Речная заводь") }
        screen.tap("Действия с видео Речная заводь")
        screen.tap("Раздавать торрентом")
        screen.waitFor("the seed screen with the file") { screen.shows("Автоматическая раздача") && screen.shows("Речная заводь") }
        screen.tap("Назад", exact = true)
        screen.waitFor("the library again") { screen.shows("Ссылка на видео") && !screen.shows("Автоматическая раздача") }
    }
}

@RunWith(RobolectricTestRunner::class)
class TorrentAutoSeedTest {
    @Test
    fun turningSeedingOnPublishesEachLibraryVideoAsATorrentWhoseMagnetIsCopiedAndTheRelayCanHelp() {
        StandInServer.start()
        val dir = phoneVideo("PPPPPPPPPPP", "Старый мост")
        clip(dir, "video.mp4")
        val screen = AppDriver(runsServices = true).skipIntro()
        screen.waitFor("the tile") { screen.shows("Старый мост") }
        screen.tap("Действия с видео Старый мост")
        screen.tap("Раздавать торрентом")
        // The user allows notifications when the seeding asks.
        shadowOf(screen.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        screen.tap("Раздавать файлы")
        screen.waitFor("the published torrent", 60) {
            File(dir, "video.torrent").isFile && File(dir, "torrent-infohash.txt").isFile
        }
        val hash = File(dir, "torrent-infohash.txt").readText().trim()
        screen.waitFor("the magnet in the seeding state") { AutoSeeder.state.value.videos["PPPPPPPPPPP"]?.magnet?.startsWith("magnet:?xt=urn:btih:$hash") == true }
        screen.tap("Действия раздачи Старый мост")
        screen.tap("Скопировать magnet-ссылку")
        val clip = screen.app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(AutoSeeder.state.value.videos["PPPPPPPPPPP"]!!.magnet, clip.getItemAt(0).text)
        // While seeding, the phone may also relay other peers' connections.
        screen.tap("Помогать соединениям")
        screen.waitFor("the relay's counters") { screen.shows("Передач: 0") }
        assertTrue(PeerNetwork.relayEnabled(screen.app))

        // The seeding notification brings the seed screen back over the library.
        screen.tap("Назад", exact = true)
        screen.waitFor("the library again") { !screen.shows("Автоматическая раздача") }
        screen.deliver(screen.notificationIntent("show_seeds"))
        screen.waitFor("the seed screen from the notification") { screen.shows("Автоматическая раздача") }
    }
}

@RunWith(RobolectricTestRunner::class)
class TorrentSeedPolicyTest {
    @Test
    fun wifiOnlySeedingWaitsOnAMeteredNetworkAndSaysSo() {
        StandInServer.start()
        clip(phoneVideo("QQQQQQQQQQQ", "Сосновый бор"), "video.mp4")
        val screen = AppDriver(runsServices = true).skipIntro()
        shadowOf(screen.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        screen.tap("Настройки", exact = true)
        screen.tap("Раздачи", exact = true)
        screen.tap("Правила и лимиты")
        screen.tap("Раздавать только по Wi-Fi")
        assertTrue(SeedPolicyStore.policy.value.wifiOnly)
        screen.tap("Close sheet")
        screen.network(metered = true, wifi = false)
        screen.tap("Раздавать файлы")
        screen.waitFor("the pause reason", 60) { screen.shows("Ожидаем Wi-Fi") }
    }
}

@RunWith(RobolectricTestRunner::class)
class TorrentPeersFirstTest {
    @Test
    fun withPeersFirstALinkIsAskedOfThePeersAndWithNoOfferComesFromTheSite() {
        val server = StandInServer.start()
        val id = server.youtubeIds[1]
        val screen = AppDriver(runsServices = true).skipIntro()
        screen.settingsPage("Сеть")
        screen.tap("Способ скачивания")
        screen.tap("Сначала искать копию YouTube в P2P")
        assertTrue(SealDownloadSettings.read(screen.app).transferMode == TransferMode.PEERS_FIRST)
        screen.tap("Видео", exact = true)
        screen.openChoices("https://www.youtube.com/watch?v=$id")
        screen.tap("360p")
        screen.tap("Скачать", exact = true)
        screen.waitFor("the downloaded clip", 120) { VideoLibrary.videos.value.any { it.id == id } }
    }
}
