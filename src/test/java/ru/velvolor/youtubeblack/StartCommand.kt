package ru.velvolor.youtubeblack

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ru.velvolor.youtubeblack.standin.StandInServer

/**
 * The start command (README; not one of the tests): MainActivity started as the launcher starts it,
 * with the stand-ins up, under Robolectric, its host (AppDriver lets the system's splash go). What
 * the screen shows is drawn into target/start.png and its texts are printed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartCommand {
    @Test
    fun start() {
        StandInServer.start()
        val screen = AppDriver(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), runsServices = true)
        val activity = screen.controller.get()
        screen.idle(3000)
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/start.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("The screen (${png.absolutePath}) shows ${screen.texts()}")
    }
}
