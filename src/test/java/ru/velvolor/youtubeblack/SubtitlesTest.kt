/*
 * Tests the subtitle features through AppDriver. importSubtitles opens a tile's subtitles sheet
 * and answers the document picker with a local file. The import test then expects the player to
 * load the stored track, and the translation test expects a detection failure that leaves the
 * original in place. The generation test expects the speech job to end with an error naming its
 * library, and the server video test expects the sheet to ask for an offline copy first.
 */
package ru.velvolor.youtubeblack

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.velvolor.youtubeblack.standin.StandInServer

/** From the tile [title]'s subtitles sheet, imports [file] as the document picker hands it back. */
private fun AppDriver.importSubtitles(title: String, file: File) {
    waitFor("the tile") { shows(title) }
    tap("Действия с видео $title")
    tap("Субтитры", exact = true)
    tap("Дополнительно")
    tap("Импорт SRT/VTT")
    val activity = shadowOf(controller.get())
    // No picker appears. The shadow returns the activity the app started for a result, and that
    // activity is answered by hand with a file Uri.
    val picker = activity.nextStartedActivityForResult
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
    activity.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    waitFor("the stored subtitles") { shows("Субтитры добавлены") }
}

@RunWith(RobolectricTestRunner::class)
class SubtitlesImportTest {
    @Test
    fun anSrtPickedFromTheTilesSubtitlesSheetIsStoredAndReachesThePlayer() {
        StandInServer.start()
        val dir = phoneVideo("MMMMMMMMMMM", "Городской парк")
        val srt = File(dir.parentFile, "park.srt").apply {
            // The SRT is written in windows-1251 with CRLF line ends. readText below decodes the
            // stored file as UTF-8, so finding "Привет" there requires the import to have
            // converted the encoding.
            writeBytes("1\r\n00:00:00,000 --> 00:00:01,500\r\nПривет\r\n".toByteArray(charset("windows-1251")))
        }
        val screen = AppDriver().skipIntro()
        screen.importSubtitles("Городской парк", srt)
        screen.tap("Close sheet")

        screen.watch("Городской парк")
        screen.waitFor("the player's subtitle track") {
            // Exactly one subtitle configuration is accepted, and its file has to hold the
            // imported line.
            screen.videoPlayer()?.currentMediaItem?.localConfiguration?.subtitleConfigurations
                ?.singleOrNull()?.uri?.let { File(it.path!!).readText().contains("Привет") } == true
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class SubtitlesTranslateTest {
    @Test
    fun translatingWithAnUnknownLanguageEndsWithItsMessageAndKeepsTheOriginal() {
        StandInServer.start()
        val dir = phoneVideo("PPPPPPPPPPP", "Тихая заводь")
        // The only cue, "qwzx", gives the translation no language to detect.
        val vtt = File(dir.parentFile, "pond.vtt").apply { writeText("WEBVTT\n\n00:00.000 --> 00:01.000\nqwzx\n") }
        val screen = AppDriver(runsServices = true).skipIntro()
        screen.importSubtitles("Тихая заводь", vtt)

        screen.tap("Перевести на русский")
        screen.waitFor("the translation's end", 60) { screen.shows("Не удалось определить язык") }
        // The option to replace from SRT/VTT remains, so the original track is still stored.
        assertTrue(screen.shows("Заменить из SRT/VTT"))
        // No Russian track: the sheet offers no choice between it and the original.
        assertFalse(screen.shows("Оригинал"))
    }
}

@RunWith(RobolectricTestRunner::class)
class SubtitlesGenerateTest {
    @Test
    fun creatingSubtitlesRunsTheServiceAndEndsWithItsMessageWithoutTheSpeechLibrary() {
        StandInServer.start()
        // The clip gives the job a real video file to work on.
        clip(phoneVideo("QQQQQQQQQQQ", "Шум прибоя"), "video.mp4")
        val screen = AppDriver(runsServices = true).skipIntro()
        // Notifications were allowed before, so the system asks nothing.
        shadowOf(screen.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        screen.waitFor("the tile") { screen.shows("Шум прибоя") }
        screen.tap("Действия с видео Шум прибоя")
        screen.tap("Субтитры", exact = true)
        screen.tap("Создать субтитры")
        // The job counts as ended only when it is no longer running and its state shows an error.
        screen.waitFor("the job's end", 60) { !SubtitleJobs.running.get() && SubtitleJobs.state.value.error }
        assertTrue(screen.shows("whisper_jni"))
        // A failed job must leave no subtitle file for the video.
        assertFalse(SubtitleStore.file("QQQQQQQQQQQ").exists())
    }
}

@RunWith(RobolectricTestRunner::class)
class SubtitlesServerVideoTest {
    @Test
    fun aServerVideosSheetOffersAnOfflineCopyAndThenSubtitlesForIt() {
        val server = StandInServer.start()
        signInMainServer(server.signIn())
        server.addVideo(clip(server.dataDir), "Дальний маяк")
        val screen = AppDriver(runsServices = true).skipIntro()
        screen.waitFor("the server tile") { screen.shows("Дальний маяк") }
        screen.tap("Действия с видео", exact = true)
        screen.tap("Субтитры", exact = true)
        // The server video has no copy on the phone yet, so the sheet asks for one before it
        // offers to create subtitles.
        assertTrue(screen.shows("Нужна копия видео на телефоне"))
        screen.tap("Скачать для офлайн")
        screen.waitFor("the offline copy in the sheet", 60) { screen.shows("Создать субтитры") }
    }
}
