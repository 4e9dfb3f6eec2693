/*
 * Tests the app's player under Robolectric. Each test starts StandInServer, registers a video with
 * phoneVideo and clip, and skips the introduction through AppDriver. It then taps labelled
 * controls and waits on conditions over the screen or the Media3 player. playPhoneVideo holds the
 * start shared by the video tests and returns only once the player reports playing, so later taps
 * act on running playback. Backgrounding, picture-in-picture and rotation are driven by the test
 * itself, through the activity controller, the activity's own callback or a sensor shadow.
 */
package ru.velvolor.youtubeblack

import android.content.pm.ActivityInfo
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.media3.common.Player
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import ru.velvolor.youtubeblack.standin.StandInServer

/** A phone video of [seconds] opened from its tile and playing. */
private fun playPhoneVideo(id: String, title: String, seconds: Int): AppDriver {
    StandInServer.start()
    // The same seconds value goes to both the video entry and its clip. The 40 seconds given in
    // the pause test leave room for two ten-second jumps.
    clip(phoneVideo(id, title, seconds = seconds), "video.mp4", seconds = seconds)
    val screen = AppDriver().skipIntro()
    screen.watch(title)
    // While no player exists, ?. yields null and null == true is false, so a missing player counts
    // as not yet playing.
    screen.waitFor("the playing video") { screen.videoPlayer()?.isPlaying == true }
    return screen
}

@RunWith(RobolectricTestRunner::class)
class PlayerMusicTest {
    @Test
    fun anAudioTilePlaysThroughTheMusicServiceAndTheMiniPlayerAndItsNotificationOpenTheSheet() {
        StandInServer.start()
        // The audio flag and the .m4a clip make this entry the one the test expects to find under
        // the Музыка tab.
        clip(phoneVideo("NNNNNNNNNNN", "Ночная песня", audio = true), "audio.m4a")
        val screen = AppDriver().skipIntro()
        screen.tap("Музыка", exact = true)
        screen.waitFor("the audio tile") { screen.shows("Ночная песня") }
        // The tile's action menu is reached through a description that embeds the title.
        screen.tap("Действия с видео Ночная песня")
        screen.tap("Слушать")
        screen.waitFor("the mini player") { screen.shows("Открыть плеер") }
        screen.tap("Открыть плеер")
        screen.waitFor("the music sheet") { screen.shows("Следующий трек") }
        screen.tap("Close sheet")
        // The sheet counts as closed once its "Действия плеера" control is gone from the screen.
        screen.waitFor("the closed sheet") { !screen.shows("Действия плеера") }
        // notificationIntent builds the intent the player's notification would send for
        // "show_music". deliver hands it to the activity, and the sheet has to open again without
        // any tap.
        screen.deliver(screen.notificationIntent("show_music"))
        screen.waitFor("the music sheet from the player's notification") { screen.shows("Действия плеера") }
        screen.tap("Действия плеера")
        screen.tap("Остановить")
        // Stopping has to remove the mini player, whose "Открыть плеер" control was the sign that
        // music was on.
        screen.waitFor("the stopped music") { !screen.shows("Открыть плеер") }
    }
}

@RunWith(RobolectricTestRunner::class)
class PlayerVideoTest {
    @Test
    fun aPhoneVideoPausesAndReopensWhereTheAppWasLeft() {
        val screen = playPhoneVideo("RRRRRRRRRRR", "Морской прибой", seconds = 40)
        // Each +10 tap is expected to move ten seconds forward, so two taps from near the start
        // put the position at 20 000 ms or more, as asserted below.
        screen.tap("+10")
        screen.tap("+10")
        screen.tap("Приостановить видео")
        val player = screen.videoPlayer()!!
        // playWhenReady is read rather than isPlaying, because false here means the player was
        // told to pause, not that it is buffering.
        assertFalse(player.playWhenReady)
        val position = player.currentPosition
        assertTrue(position >= 20_000)

        // The app goes to the background and comes back; the player is closed and opened again.
        screen.controller.pause().stop()
        screen.controller.start().resume()
        screen.tap("Закрыть плеер")
        screen.waitFor("the closed player") { screen.videoPlayer() == null }
        screen.watch("Морской прибой")
        screen.waitFor("the reopened video") { screen.videoPlayer()?.playbackState == Player.STATE_READY }
        // The check is >= rather than ==, because the reopened player may already be moving on
        // when it is read.
        assertTrue(screen.videoPlayer()!!.currentPosition >= position)
    }
}

@RunWith(RobolectricTestRunner::class)
class PlayerFullscreenTest {
    @Test
    fun theFullscreenButtonTurnsThePhoneToLandscapeAndBack() {
        val screen = playPhoneVideo("SSSSSSSSSSS", "Горный ручей", seconds = 10)
        screen.tap("Полный экран", exact = true)
        // Only the orientation the activity requests is checked, since nothing actually rotates
        // under Robolectric.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, screen.controller.get().requestedOrientation)

        screen.tap("Выйти из полного экрана")
        // Leaving fullscreen has to request portrait again and bring back the "Полный экран"
        // button.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.controller.get().requestedOrientation)
        assertTrue(screen.shows("Полный экран"))
    }
}

@RunWith(RobolectricTestRunner::class)
class PlayerPictureInPictureTest {
    @Test
    fun inPictureInPictureOnlyThePlayingVideoShowsUntilTheAppReturns() {
        val screen = playPhoneVideo("PPPPPPPPPPP", "Лесная тропа", seconds = 20)

        // The system's part: the user leaves the app and the playing video enters picture-in-picture.
        val activity = screen.controller.get()
        // The activity is only paused, not stopped, as an activity in picture-in-picture stays
        // started.
        screen.controller.pause()
        // The mode change is delivered by calling the activity's callback with its current
        // configuration.
        activity.onPictureInPictureModeChanged(true, activity.resources.configuration)
        // Hiding the comments hint while the pause control stays shown means only the video is
        // drawn. The next assertion adds that playback did not stop with the pause.
        screen.waitFor("the video alone") { !screen.shows("Здесь будут ваши комментарии к видео") && screen.shows("Приостановить видео") }
        assertTrue(screen.videoPlayer()!!.isPlaying)

        // The mode is left before resume, and the comments area then has to return.
        activity.onPictureInPictureModeChanged(false, activity.resources.configuration)
        screen.controller.resume()
        screen.waitFor("the whole player") { screen.shows("Здесь будут ваши комментарии к видео") }
    }
}

@RunWith(RobolectricTestRunner::class)
class PlayerRotationTest {
    @Test
    fun turningThePhoneSidewaysShowsTheVideoFullscreenAndUprightAgainEndsIt() {
        // The phone's accelerometer, which the host lacks until given.
        val sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java))
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        // The sensor is added before the app starts playing, so it is already present by the time
        // the app looks for an accelerometer.
        sensors.addSensor(accelerometer)
        val screen = playPhoneVideo("TTTTTTTTTTT", "Полевые цветы", seconds = 20)
        // Sends one accelerometer reading with x and y in m/s² and z at zero, stamped with the
        // current time.
        fun gravity(x: Float, y: Float) = sensors.sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(x, y, 0f)).setTimestamp(System.nanoTime()).build())

        // 9.8 along x puts gravity across the phone's short side, so the phone lies sideways. The
        // expected result is fullscreen and a landscape request.
        gravity(9.8f, 0f)
        screen.waitFor("the fullscreen video") { screen.shows("Выйти из полного экрана") }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, screen.controller.get().requestedOrientation)
        // 9.8 along y stands the phone upright again, which has to end fullscreen.
        gravity(0f, 9.8f)
        screen.waitFor("the player again") { screen.shows("Полный экран") && !screen.shows("Выйти из полного экрана") }
    }
}
