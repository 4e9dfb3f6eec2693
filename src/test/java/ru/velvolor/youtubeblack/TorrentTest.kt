package ru.velvolor.youtubeblack

import android.Manifest
import android.content.ClipboardManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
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
        // The video-link field only appears in the library, so seeing it while the seed screen's
        // heading is gone proves that back returned there.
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
        // The seeder must write both video.torrent and torrent-infohash.txt beside the video. The
        // magnet check below reads that infohash, so the longer wait (60) covers hashing and
        // publishing.
        screen.waitFor("the published torrent", 60) {
            File(dir, "video.torrent").isFile && File(dir, "torrent-infohash.txt").isFile
        }
        val hash = File(dir, "torrent-infohash.txt").readText().trim()
        // The magnet held in AutoSeeder's state must carry the infohash written to disk, so the
        // file and the state agree. The == true turns a missing entry into false rather than an
        // exception.
        screen.waitFor("the magnet in the seeding state") { AutoSeeder.state.value.videos["PPPPPPPPPPP"]?.magnet?.startsWith("magnet:?xt=urn:btih:$hash") == true }
        screen.tap("Действия раздачи Старый мост")
        screen.tap("Скопировать magnet-ссылку")
        val clip = screen.app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        // The clipboard text must equal the whole magnet, not just its infohash prefix.
        assertEquals(AutoSeeder.state.value.videos["PPPPPPPPPPP"]!!.magnet, clip.getItemAt(0).text)
        // While seeding, the phone may also relay other peers' connections.
        screen.tap("Помогать соединениям")
        // The relay's counter line appearing with zero transfers confirms the switch in the UI,
        // and relayEnabled confirms that the app records it.
        screen.waitFor("the relay's counters") { screen.shows("Передач: 0") }
        assertTrue(PeerNetwork.relayEnabled(screen.app))

        // The seeding notification brings the seed screen back over the library.
        screen.tap("Назад", exact = true)
        screen.waitFor("the library again") { !screen.shows("Автоматическая раздача") }
        screen.deliver(screen.notificationIntent("show_seeds"))
        screen.waitFor("the seed screen from the notification") { screen.shows("Автоматическая раздача") }
        // Turned off, the seeding ends and its files are no longer offered.
        screen.tap("Раздавать файлы")
        // Turning seeding off must bring back the idle hint and also empty AutoSeeder's video map.
        screen.waitFor("seeding off", 60) { screen.shows("Новые файлы добавляются автоматически") && AutoSeeder.state.value.videos.isEmpty() }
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
        // The policy store is checked right after the tap and before the network changes, so the
        // later pause can only come from this setting.
        assertTrue(SeedPolicyStore.policy.value.wifiOnly)
        screen.tap("Close sheet")
        // A metered, non-Wi-Fi network is set after the policy and before seeding starts, so
        // seeding must report that it is waiting for Wi-Fi.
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
        // The chosen mode must already be saved as PEERS_FIRST before the download starts.
        assertTrue(SealDownloadSettings.read(screen.app).transferMode == TransferMode.PEERS_FIRST)
        screen.tap("Видео", exact = true)
        screen.openChoices("https://www.youtube.com/watch?v=$id")
        screen.tap("360p")
        screen.tap("Скачать", exact = true)
        screen.waitFor("the downloaded clip", 120) { VideoLibrary.videos.value.any { it.id == id } }
    }
}

@RunWith(RobolectricTestRunner::class)
class TorrentNearbyTest {
    @Test
    fun aVideoFromAPhoneNearbyIsTakenIntoTheLibraryAndALibraryVideoIsSentToAPhoneFoundNearby() {
        StandInServer.start()
        val dir = phoneVideo("NNNNNNNNNNN", "Лесная тропа")
        clip(dir, "video.mp4")
        val screen = AppDriver().skipIntro()
        screen.tap("Действия с видео Лесная тропа")
        screen.tap("Раздавать торрентом")

        // A phone nearby sends a video to the address this phone shows under its QR code.
        screen.waitFor("this phone's address") { screen.shows("Телефоны рядом видят этот телефон") }
        val port = screen.texts().firstNotNullOf { Regex("^[0-9.]+:([0-9]+)$").find(it) }.groupValues[1].toInt()
        // There are 100,000 bytes that cycle through 0..250, so a truncated or reordered transfer
        // fails the byte comparison below.
        val media = ByteArray(100_000) { (it % 251).toByte() }
        // The fake sender runs off the test thread. It writes a writeUTF JSON header (id, title,
        // sender name, media type and file, size), then exactly size raw bytes, then reads one
        // boolean as the app's reply. The test collects that reply after tapping accept.
        val taken = CompletableFuture.supplyAsync {
            Socket("127.0.0.1", port).use { socket ->
                DataOutputStream(socket.getOutputStream()).run {
                    writeUTF(JSONObject().put("id", "MMMMMMMMMMM").put("title", "Горное озеро").put("from", "Соседний телефон")
                        .put("media_type", "video").put("media_file", "video.mp4").put("size", media.size).toString())
                    write(media)
                    flush()
                }
                DataInputStream(socket.getInputStream()).readBoolean()
            }
        }
        screen.waitFor("the offer") { screen.shows("Отправляет Соседний телефон") }
        screen.tap("Принять")
        screen.waitFor("the taken video") { screen.shows("«Горное озеро» в библиотеке") }
        // true is the app's acknowledgement of the transfer; the wait is bounded at 10 seconds.
        assertTrue(taken.get(10, TimeUnit.SECONDS))
        // The received bytes must land unchanged under filesDir/library, in a folder named by the
        // header's id and a file named by its media_file.
        assertArrayEquals(media, File(screen.app.filesDir, "library/MMMMMMMMMMM/video.mp4").readBytes())
        screen.tap("Открыть библиотеку")
        screen.waitFor("the library with the video") { screen.shows("Горное озеро") && !screen.shows("Автоматическая раздача") }

        // A phone that NSD finds nearby is sent a library video.
        screen.tap("Действия с видео Лесная тропа")
        screen.tap("Раздавать торрентом")
        screen.scrollTo("Ищем телефоны рядом")
        // Port 0 lets the system pick a free port. This fake peer mirrors the receiving side of
        // the protocol above: it reads the header, reads size bytes, then answers true.
        val peer = ServerSocket(0)
        val sent = CompletableFuture.supplyAsync {
            peer.accept().use { socket ->
                val input = DataInputStream(socket.getInputStream())
                val info = JSONObject(input.readUTF())
                val bytes = ByteArray(info.getInt("size")).also(input::readFully)
                DataOutputStream(socket.getOutputStream()).writeBoolean(true)
                info.getString("title") to bytes
            }
        }
        // NSD is driven through Robolectric's shadow. The app's discovery listener for
        // Nearby.SERVICE_TYPE is handed a found service, then its resolve listener gets the
        // loopback host and the fake peer's port. single() asserts that exactly one listener of
        // each kind was registered.
        val nsd = shadowOf(screen.app.getSystemService(NsdManager::class.java))
        val found = NsdServiceInfo().apply { serviceName = "Соседний телефон"; serviceType = Nearby.SERVICE_TYPE }
        nsd.getDiscoveryListeners(Nearby.SERVICE_TYPE)!!.single().onServiceFound(found)
        nsd.getResolveListeners(found)!!.single().onServiceResolved(
            NsdServiceInfo().apply { serviceName = found.serviceName; host = InetAddress.getLoopbackAddress(); setPort(peer.localPort) },
        )
        screen.waitFor("the phone nearby") { screen.shows("Соседний телефон") }
        screen.tap("Соседний телефон")
        screen.tap("Лесная тропа")
        screen.waitFor("the sent video") { screen.shows("«Лесная тропа» отправлено") }
        assertEquals("Лесная тропа", sent.get().first)
        // The peer must have received the tapped tile's title and the exact bytes of its
        // video.mp4.
        assertArrayEquals(File(dir, "video.mp4").readBytes(), sent.get().second)
    }
}
