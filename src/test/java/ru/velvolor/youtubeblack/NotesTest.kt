package ru.velvolor.youtubeblack

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.velvolor.youtubeblack.standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class NotesTextTest {
    @Test
    fun aNoteWrittenInThePhonePlayerIsKeptSyncedEditedAndDeleted() {
        val server = StandInServer.start()
        clip(phoneVideo("LLLLLLLLLLL", "Утренний лес"), "video.mp4")
        signInMainServer(server.signIn())
        val screen = AppDriver().skipIntro()
        screen.waitFor("the tile") { screen.shows("Утренний лес") }
        screen.tap("Действия с видео Утренний лес")
        screen.tap("Смотреть")
        screen.waitFor("the notes panel") { screen.shows("Здесь будут ваши комментарии к видео") }

        screen.type("Написать…", "Красивый кадр")
        screen.tap("Сохранить комментарий")
        val notes = server.dataDir.walk().filter { it.name == "notes.json" }
        screen.waitFor("the note on the server") { notes.any { it.readText().contains("Красивый кадр") } }
        screen.tap("Действия комментария")
        screen.tap("Изменить")
        screen.type("Красивый кадр", "Очень красивый кадр")
        screen.tap("Сохранить комментарий")
        screen.waitFor("the edited note on the server") { notes.any { it.readText().contains("Очень красивый кадр") } }
        screen.tap("Действия комментария")
        screen.tap("Удалить", exact = true)
        screen.waitFor("the deleted note") { !screen.shows("Очень красивый кадр") }
        assertTrue(screen.shows("Здесь будут ваши комментарии к видео"))
    }
}
