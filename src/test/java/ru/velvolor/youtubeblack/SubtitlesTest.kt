package ru.velvolor.youtubeblack

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.velvolor.youtubeblack.standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class SubtitlesImportTest {
    @Test
    fun anSrtPickedFromTheTilesSubtitlesSheetIsStoredAndReachesThePlayer() {
        StandInServer.start()
        val dir = phoneVideo("MMMMMMMMMMM", "Городской парк")
        val srt = File(dir.parentFile, "park.srt").apply {
            writeBytes("1\r\n00:00:00,000 --> 00:00:01,500\r\nПривет\r\n".toByteArray(charset("windows-1251")))
        }
        val screen = AppDriver().skipIntro()
        screen.waitFor("the tile") { screen.shows("Городской парк") }
        screen.tap("Действия с видео Городской парк")
        screen.tap("Субтитры", exact = true)
        screen.tap("Дополнительно")
        screen.tap("Импорт SRT/VTT")
        val activity = shadowOf(screen.controller.get())
        val picker = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        activity.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(srt)))
        screen.waitFor("the stored subtitles") { screen.shows("Субтитры добавлены") }
        screen.tap("Close sheet")

        screen.tap("Действия с видео Городской парк")
        screen.tap("Смотреть")
        screen.waitFor("the player's subtitle track") {
            screen.videoPlayer()?.currentMediaItem?.localConfiguration?.subtitleConfigurations
                ?.singleOrNull()?.uri?.let { File(it.path!!).readText().contains("Привет") } == true
        }
    }
}
