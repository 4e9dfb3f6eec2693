package ru.velvolor.youtubeblack

import android.Manifest
import java.io.File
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
    fun turningSeedingOnPublishesEachLibraryVideoAsATorrentWithAMagnet() {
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
    }
}
