package ru.velvolor.youtubeblack

import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.velvolor.youtubeblack.standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class DownloadLinkTest {
    @Test
    fun aTypedLinkListsTheClipsQualitiesAndIsDownloadedIntoTheLibrary() {
        val server = StandInServer.start()
        val id = server.youtubeIds[0]
        val screen = AppDriver(runsServices = true).skipIntro()
        screen.type("Ссылка на видео", "https://www.youtube.com/watch?v=$id")
        screen.tap("Скачать", exact = true)
        screen.waitFor("the clip's choices from yt-dlp", 60) { screen.shows("360p") }
        assertTrue(screen.shows("Тестовая таблица"))
        screen.tap("360p")
        screen.tap("Скачать", exact = true)
        screen.waitFor("the downloaded clip", 120) { VideoLibrary.videos.value.any { it.id == id } }
        assertTrue(File(screen.app.filesDir, "library/$id/video.info.json").isFile)
        screen.waitFor("its tile") { screen.shows("Тестовая таблица") && !screen.shows("В очереди") }
    }
}
