package ru.velvolor.youtubeblack

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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
