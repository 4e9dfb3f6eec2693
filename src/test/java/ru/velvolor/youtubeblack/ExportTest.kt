/*
 * Drives the app through AppDriver under Robolectric to make a video with comments from a noted
 * clip. It then checks what the finished render offers: a library entry, reopening from a
 * notification, from the library tile and from the library menu, saving to a picked document,
 * sharing as a file or as an uploaded link, stopping and retrying, and reporting a run cut short.
 * phoneCommentVideo starts StandInServer, lays down a real ten-second phone clip and signs in, and
 * only then builds the AppDriver and calls createCommentVideo. chosen() reads back the intent the
 * app wrapped in a chooser. Results are read from the shared state holders VideoLibrary,
 * CommentVideoExports and StorageActivity.
 */
package ru.velvolor.youtubeblack

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.File
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.velvolor.youtubeblack.standin.StandInServer

/** Writes a note on the open video and creates its video with comments from the player's share action. */
private fun AppDriver.createCommentVideo(note: String, waitReady: Boolean = true) {
    // The empty-panel placeholder shows the notes panel is ready for typing.
    waitFor("the notes panel") { shows("Здесь будут ваши комментарии к видео") }
    // The note goes where the video is paused, well inside the clip.
    if (shows("Приостановить видео")) tap("Приостановить видео")
    type("Написать…", note)
    tap("Сохранить комментарий")
    // The placeholder must be gone as well, since the note text alone could still be the one
    // sitting in the input box.
    waitFor("the saved note") { shows(note) && !shows("Здесь будут ваши комментарии к видео") }
    // exact = true matches only this label, not longer texts that contain it.
    tap("Поделиться", exact = true)
    tap("Видео с комментариями")
    // The review counts one note, the one saved above.
    waitFor("the review with the note") { shows("1 комментарий") }
    // The label carries a non-breaking space, so it is matched with it.
    tap("Создать\u00a0видео")
    // With waitReady false the helper returns as soon as the render starts, so the caller can act
    // on it mid-run.
    if (waitReady) waitFor("the finished video", 180) { shows("Видео готово") }
}

/** A phone video with a note, made into a video with comments; the ready dialog stays open unless [waitReady] is false. */
private fun phoneCommentVideo(waitReady: Boolean = true): AppDriver {
    val server = StandInServer.start()
    // clip writes over the placeholder video.mp4 that phoneVideo leaves in the folder, putting
    // real media there; both lengths are 10 seconds.
    clip(phoneVideo("MMMMMMMMMMM", "Вечерний город", seconds = 10), "video.mp4", seconds = 10)
    signInMainServer(server.signIn())
    val screen = AppDriver(runsServices = true).skipIntro()
    screen.watch("Вечерний город")
    screen.createCommentVideo("Огни на мосту", waitReady)
    return screen
}

/** The text or stream that the last chooser the app opened hands on. */
private fun AppDriver.chosen(): Intent {
    // peekNextStartedActivity leaves the intent queued, so polling does not consume it.
    // nextStartedActivity then takes it, and the wrapped EXTRA_INTENT is returned; the test fails
    // if that extra is missing.
    waitFor("the chooser") { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }
    return shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
}

@RunWith(RobolectricTestRunner::class)
class ExportCreateTest {
    @Test
    fun aPhoneVideoWithANoteIsRenderedIntoACommentVideoThatReopensFromTheLibrary() {
        val screen = phoneCommentVideo()
        // single fails unless exactly one commented_ entry exists.
        val entry = VideoLibrary.videos.value.single { it.id.startsWith("commented_") }
        assertTrue(File(screen.app.filesDir, "library/${entry.id}/video.mp4").length() > 0)
        // Closing hides the dialog, and the notification intent must bring it back.
        screen.tap("Закрыть", exact = true)
        assertFalse(screen.shows("Видео готово"))
        screen.deliver(screen.notificationIntent("show_comment_export"))
        screen.waitFor("the finished video from its notification") { screen.shows("Видео готово") }
        screen.tap("Закрыть", exact = true)

        // A third way back to the finished video: the library's "С комментариями" tab and its
        // share action.
        screen.tap("С комментариями", exact = true)
        screen.tap("Поделиться", exact = true)
        screen.waitFor("the finished video again") { screen.shows("Видео готово") }
    }
}

@RunWith(RobolectricTestRunner::class)
class ExportServerSourceTest {
    @Test
    fun aServerVideoIsFetchedAndRenderedWithItsNote() {
        val (screen, _) = openServerPlayer("Ночной порт", seconds = 10)
        screen.createCommentVideo("Корабль у причала")
        assertTrue(VideoLibrary.videos.value.any { it.id.startsWith("commented_") })
    }
}

@RunWith(RobolectricTestRunner::class)
class ExportSaveShareTest {
    @Test
    fun theFinishedVideoIsSavedToTheChosenDocumentSharedAsAFileAndPreviewed() {
        val screen = phoneCommentVideo()
        // The render output is taken before saving, so the saved copy can be compared with it byte
        // for byte.
        val output = CommentVideoExports.state.value.output!!
        screen.tap("Сохранить", exact = true)
        val activity = shadowOf(screen.controller.get())
        // Saving asks for a new document through ACTION_CREATE_DOCUMENT, and the test answers that
        // request itself.
        val request = activity.nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.action)
        // The document the picker made, as its provider hands it on.
        val document = File.createTempFile("saved", ".mp4")
        val uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Asaved.mp4")
        // Anything the app writes to this uri lands in the temp file.
        shadowOf(screen.app.contentResolver).registerOutputStreamSupplier(uri) { document.outputStream() }
        activity.receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
        // The lengths must match before the byte comparison, since the copy is written while the
        // test waits.
        screen.waitFor("the saved copy", 60) { document.length() == output.length() }
        assertArrayEquals(output.readBytes(), document.readBytes())

        screen.tap("Отправить файл")
        val share = screen.chosen()
        assertEquals("video/mp4", share.type)
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString().startsWith("content://"))

        // This is the count before the tap; the preview must raise it by one.
        val open = StorageActivity.videos.value
        screen.tap("Просмотр")
        screen.waitFor("the preview's player") { StorageActivity.videos.value == open + 1 }
    }
}

@RunWith(RobolectricTestRunner::class)
class ExportUploadTest {
    @Test
    fun theFinishedVideoIsUploadedAndItsLinkShared() {
        val screen = phoneCommentVideo()
        screen.tap("Создать ссылку")
        // The link counts as ready once serverUrl is set and uploading has ended.
        screen.waitFor("the link", 120) { CommentVideoExports.state.value.let { it.serverUrl.isNotBlank() && !it.uploading } }
        screen.idle()
        screen.tap("Поделиться", exact = true)
        // The shared text is the uploaded video's link on the server's origin.
        assertTrue(screen.chosen().getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("https://server.example/"))
    }
}

@RunWith(RobolectricTestRunner::class)
class ExportStopRetryTest {
    @Test
    fun aStoppedRenderReopensFromTheLibraryMenuAndIsCreatedOnRetry() {
        // waitReady = false leaves the render running, so it can be cancelled.
        val screen = phoneCommentVideo(waitReady = false)
        screen.tap("Отмена", exact = true)
        // A cancelled render shows up as the Failed stage.
        screen.waitFor("the stopped render") { CommentVideoExports.state.value.stage == CommentVideoExportStage.Failed }

        screen.tap("Меню")
        screen.tap("Видео с комментариями")
        screen.waitFor("the stopped render's dialog") { screen.shows("Создание остановлено") }
        screen.tap("Повторить", exact = true)
        screen.waitFor("the finished video", 180) { screen.shows("Видео готово") }
        assertTrue(VideoLibrary.videos.value.any { it.id.startsWith("commented_") })
    }
}

@RunWith(RobolectricTestRunner::class)
class ExportKilledRunTest {
    @Test
    fun aRunWhoseProcessWasKilledIsReportedAtTheNextStart() {
        StandInServer.start()
        // What a process killed while rendering leaves: the run it started, written as it starts one.
        val app = RuntimeEnvironment.getApplication()
        // The record goes into the same state and cache folders the app uses, and it is written
        // before any AppDriver exists, so the app meets it on its first start. complete = false
        // marks the run as unfinished.
        CommentExportFiles(File(app.noBackupFilesDir, "comment-export-state"), File(app.cacheDir, "comment-exports"))
            .write(CommentExportRecord(UUID.randomUUID().toString(), "Вечерний город", "guest", PrivateNotesOwner.Guest.key), complete = false)
        val screen = AppDriver().skipIntro()
        screen.tap("Меню")
        screen.tap("Видео с комментариями")
        screen.waitFor("the interrupted run") { screen.shows("Создание прервано. Откройте видео и повторите") }
    }
}
