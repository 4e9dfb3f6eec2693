package ru.velvolor.youtubeblack

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.velvolor.youtubeblack.standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class PlayerMusicTest {
    @Test
    fun anAudioTilePlaysThroughTheMusicServiceAndTheMiniPlayerOpensTheSheet() {
        StandInServer.start()
        clip(phoneVideo("NNNNNNNNNNN", "Ночная песня", audio = true), "audio.m4a")
        val screen = AppDriver().skipIntro()
        screen.tap("Музыка", exact = true)
        screen.waitFor("the audio tile") { screen.shows("Ночная песня") }
        screen.tap("Действия с видео Ночная песня")
        screen.tap("Слушать")
        screen.waitFor("the mini player") { screen.shows("Открыть плеер") }
        screen.tap("Открыть плеер")
        screen.waitFor("the music sheet") { screen.shows("Следующий трек") }
        screen.tap("Действия плеера")
        screen.tap("Остановить")
        screen.waitFor("the stopped music") { !screen.shows("Открыть плеер") }
    }
}
