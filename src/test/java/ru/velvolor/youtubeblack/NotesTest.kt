/*
 * Tests private notes on phone videos through AppDriver: text notes synced, edited and deleted; a
 * session ended elsewhere; a conflicting edit from another phone; a note written signed out and
 * later saved into the account. Voice notes are recorded, played, deleted, held back offline and
 * recovered after an interrupted save. syncedNote and voiceOpening set up the video, account and
 * screen, and hand back a lazy sequence over StandInServer's dataDir, so every check walks the
 * folder again and sees files written later. ToneMicrophone stands in for MediaRecorder's shadow
 * in the voice tests, so a recording yields a short ffmpeg tone.
 */
package ru.velvolor.youtubeblack

import android.Manifest
import android.media.MediaRecorder
import java.io.File
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import ru.velvolor.youtubeblack.standin.StandIn
import ru.velvolor.youtubeblack.standin.StandInServer

/** The phone video [title] opened signed in with [token] and [note] written in its panel until the server has it; gives the screen and the server's notes files. */
private fun syncedNote(server: StandIn, token: String, id: String, title: String, note: String): Pair<AppDriver, Sequence<File>> {
    // clip writes real one-second media over the placeholder in the folder that phoneVideo
    // returns.
    clip(phoneVideo(id, title), "video.mp4")
    signInMainServer(token)
    val screen = AppDriver().skipIntro()
    screen.watch(title)
    screen.waitFor("the notes panel") { screen.shows("Здесь будут ваши комментарии к видео") }
    screen.type("Написать…", note)
    screen.tap("Сохранить комментарий")
    // The sequence is lazy: each any walks dataDir again.
    val notes = server.dataDir.walk().filter { it.name == "notes.json" }
    screen.waitFor("the note on the server") { notes.any { it.readText().contains(note) } }
    return screen to notes
}

/** The phone video [id] [title] with the account signed in and the microphone allowed; gives the screen and the server's voice note audio. */
private fun voiceOpening(server: StandIn, id: String, title: String): Pair<AppDriver, Sequence<File>> {
    clip(phoneVideo(id, title), "video.mp4", seconds = 10)
    signInMainServer(server.signIn())
    val screen = AppDriver().skipIntro()
    // Granted up front, so the hold-to-record control has microphone access.
    shadowOf(screen.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    // Voice audio is any .m4a file whose folder is named voice.
    return screen to server.dataDir.walk().filter { it.parentFile?.name == "voice" && it.extension == "m4a" }
}

/** Changes the note [old] to [new] from its menu. */
private fun AppDriver.editNote(old: String, new: String) {
    tap("Действия комментария")
    tap("Изменить")
    // The edit field is found by the note's current text, which is then replaced.
    type(old, new)
    tap("Сохранить комментарий")
}

@RunWith(RobolectricTestRunner::class)
class NotesTextTest {
    @Test
    fun aNoteWrittenInThePhonePlayerIsKeptSyncedEditedAndDeleted() {
        val server = StandInServer.start()
        val (screen, notes) = syncedNote(server, server.signIn(), "LLLLLLLLLLL", "Утренний лес", "Красивый кадр")
        screen.editNote("Красивый кадр", "Очень красивый кадр")
        screen.waitFor("the edited note on the server") { notes.any { it.readText().contains("Очень красивый кадр") } }
        screen.tap("Действия комментария")
        screen.tap("Удалить", exact = true)
        screen.waitFor("the deleted note") { !screen.shows("Очень красивый кадр") }
        // Deleting the only note brings back the empty-panel text.
        assertTrue(screen.shows("Здесь будут ваши комментарии к видео"))
    }
}

@RunWith(RobolectricTestRunner::class)
class NotesSessionEndedTest {
    @Test
    fun aSessionEndedOnTheServerTurnsTheNotesSyncIntoASignInCard() {
        val server = StandInServer.start()
        clip(phoneVideo("KKKKKKKKKKK", "Вечерний сад"), "video.mp4")
        val token = server.signIn()
        signInMainServer(token)
        val screen = AppDriver().skipIntro()
        screen.waitFor("the tile") { screen.shows("Вечерний сад") }
        // The account signs out on another phone, which ends this session too.
        assertEquals(204, otherPhone("POST", "/api/mobile/auth/logout", token))
        screen.watch("Вечерний сад")
        // in texts() demands a text equal to the sign-in prompt, and the retry control must show
        // with it.
        screen.waitFor("the sign-in card") { "Войдите в аккаунт сервера" in screen.texts() && screen.shows("Повторить") }
    }
}

@RunWith(RobolectricTestRunner::class)
class NotesConflictTest {
    @Test
    fun aNoteEditedOnAnotherPhoneMeanwhileKeepsBothEditsAsTwoNotes() {
        val server = StandInServer.start()
        val token = server.signIn()
        val (screen, notes) = syncedNote(server, token, "CCCCCCCCCCC", "Тихая гавань", "Первая мысль")

        // Another phone of the account changes the same note first.
        val sent = JSONObject(notes.single().readText()).getJSONObject("notes").let { it.getJSONObject(it.keys().next()) }
        // base_version is the version the server holds, so this edit lands first with 200. The
        // phone's own edit, made from the older version, then meets a conflict.
        val edit = JSONObject().put("media_key", sent.getString("media_key")).put("text", "Чужая правка")
            .put("position_ms", sent.get("position_ms")).put("deleted", false).put("base_version", sent.getLong("version"))
        assertEquals(200, otherPhone("PUT", "/api/mobile/notes/${sent.getString("id")}", token, edit))
        screen.editNote("Первая мысль", "Моя правка")
        // Both texts must end up as separate notes, on screen and in the single server file.
        screen.waitFor("both edits as notes", 30) { screen.shows("Чужая правка") && screen.shows("Моя правка") }
        screen.waitFor("both on the server", 30) { notes.single().readText().let { it.contains("Чужая правка") && it.contains("Моя правка") } }
    }
}

@RunWith(RobolectricTestRunner::class)
class NotesGuestTest {
    @Test
    fun aNoteWrittenSignedOutStaysOnTheDeviceAndIsSavedIntoTheAccountAfterSignIn() {
        val server = StandInServer.start()
        clip(phoneVideo("GGGGGGGGGGG", "Полевая дорога"), "video.mp4")
        val screen = AppDriver().skipIntro()
        screen.watch("Полевая дорога")
        screen.waitFor("the notes panel") { screen.shows("Здесь будут ваши комментарии к видео") }
        // Signed out, the panel asks for the server account but still takes a note kept on the
        // phone.
        assertTrue(screen.shows("Войдите в аккаунт сервера, чтобы писать комментарии"))
        screen.type("Написать…", "Запись без аккаунта")
        screen.tap("Сохранить комментарий")
        screen.waitFor("the device note") { screen.shows("Запись без аккаунта") }

        // Signing in while the player stays open makes the device card appear.
        signInMainServer(server.signIn())
        screen.waitFor("the device card") { screen.shows("Сохранить в аккаунт") }
        screen.tap("Сохранить в аккаунт", exact = true)
        // The card's button opens a confirmation, and Сохранить confirms it.
        screen.tap("Сохранить", exact = true)
        val notes = server.dataDir.walk().filter { it.name == "notes.json" }
        screen.waitFor("the device note in the account") { notes.any { it.readText().contains("Запись без аккаунта") } }
        // The card disappears once the note is in the account.
        assertFalse(screen.shows("Сохранить в аккаунт"))
    }
}

/** The phone's microphone: while it records, what it hears is a short tone. */
@Implements(MediaRecorder::class)
class ToneMicrophone : ShadowMediaRecorder() {
    /**
     * super.start runs first, then the tone is written to the recorder's outputPath. clip makes a
     * tone only when that name ends in .m4a; any other name gets a test picture.
     */
    @Implementation
    override fun start() {
        super.start()
        File(outputPath).let { clip(it.parentFile!!, it.name, seconds = 2) }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ToneMicrophone::class])
class NotesVoiceTest {
    @Test
    fun aHeldMicRecordsAVoiceNoteWhileTheVideoWaitsAndItUploadsPlaysAndIsDeleted() {
        val server = StandInServer.start()
        val (screen, audio) = voiceOpening(server, "VVVVVVVVVVV", "Вечерний берег")
        // The phone's player plays what the microphone heard: its two-second tone.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2_000, 0) }
        screen.watch("Вечерний берег")
        screen.waitFor("the playing video") { screen.videoPlayer()?.isPlaying == true }

        // While the control is held, the recording shows and the video is paused; idle lets the
        // recording run on before the hold ends.
        screen.hold("Удерживайте для записи") {
            screen.waitFor("the recording") { screen.shows("Сохранить запись") }
            assertFalse(screen.videoPlayer()!!.playWhenReady)
            screen.idle(1500)
        }
        screen.waitFor("the voice note on the server") { audio.any() }
        // Once the note is saved, the video plays on.
        screen.waitFor("the video going on") { screen.videoPlayer()?.playWhenReady == true }
        screen.tap("Слушать")
        // Playing the voice note brings up its pause control.
        screen.waitFor("the voice note playing") { screen.shows("Пауза") }
        screen.tap("Действия голосового комментария")
        screen.tap("Удалить", exact = true)
        // Deleting removes the server's audio file and the listen control.
        screen.waitFor("the deleted voice note") { audio.none() && !screen.shows("Слушать") }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ToneMicrophone::class])
class NotesVoiceOfflineTest {
    @Test
    fun aVoiceNoteRecordedOutOfTheServersReachIsSentWhenTheNetworkReturns() {
        val server = StandInServer.start()
        val (screen, audio) = voiceOpening(server, "WWWWWWWWWWW", "Ночной порт")
        screen.watch("Ночной порт")
        screen.waitFor("the notes panel") { screen.shows("Здесь будут ваши комментарии к видео") }
        // The phone leaves its network, and the server is out of reach.
        server.stop()
        screen.online(false)
        screen.hold("Удерживайте для записи") {
            screen.waitFor("the recording") { screen.shows("Сохранить запись") }
            screen.idle(1500)
        }
        // The recording is kept on the phone and still offered for listening.
        screen.waitFor("the voice note kept on the phone") { screen.shows("Слушать") }
        screen.tap("Закрыть плеер")
        // Nothing has reached the server yet.
        assertFalse(audio.any())
        // The phone stays offline a while, so the connections it kept to the server expire (5 s idle).
        screen.idle(6_000)
        // The audio sequence still walks the first server's dataDir, so the restarted server must
        // write there for the check to pass.
        StandInServer.start(fresh = false)
        screen.online(true)
        screen.waitFor("the voice note on the server") { audio.any() }
    }
}

@RunWith(RobolectricTestRunner::class)
class NotesVoiceRecoveryTest {
    @Test
    fun aRecordingLeftUnsavedComesBackAndRepeatSavesIt() {
        val (screen, audio) = voiceOpening(StandInServer.start(), "RRRRRRRRRRR", "Утренний туман")
        // The library must list the tile before VideoLibrary.videos.value.single() can find it.
        screen.waitFor("the tile") { screen.shows("Утренний туман") }
        // What a process killed while saving a recording leaves: the recording and its manifest.
        val scope = "${PrivateNotes.owner(CloudLibrary.credentials()!!).key}\n${privateNotesMediaKey(VideoLibrary.videos.value.single())}"
        // A two-second tone named voice-<uuid>.m4a, placed in noBackupFilesDir/voice-recordings.
        val recording = clip(File(screen.app.noBackupFilesDir, "voice-recordings").apply { mkdirs() }, "voice-${UUID.randomUUID()}.m4a", seconds = 2)
        VoiceCaptureRecovery(screen.app, scope).remember(CapturedVoiceFile(recording, 1_000, 2_000))
        screen.watch("Утренний туман")
        // Opening the video offers the unsaved recording.
        screen.waitFor("the unsaved recording") { screen.shows("Несохранённая запись") }
        screen.tap("Повторить", exact = true)
        // Repeat uploads the recording, and the unsaved prompt goes away.
        screen.waitFor("the voice note on the server") { audio.any() && !screen.shows("Несохранённая запись") }
    }
}
