/*
 * Compose helpers find the hosting MainActivity through the context wrapper chain and create a
 * VideoPictureInPicture only on devices with the picture-in-picture feature. When that controller
 * leaves composition, they withdraw permission for PiP.
 */
package ru.velvolor.youtubeblack

import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.graphics.Rect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import kotlin.math.roundToInt

@Composable
internal fun videoPlayerActivity(): MainActivity? {
    val context = LocalContext.current
    return remember(context) {
        generateSequence(context) { (it as? ContextWrapper)?.baseContext }
            .filterIsInstance<MainActivity>()
            .firstOrNull()
    }
}

@Composable
internal fun rememberVideoPictureInPicture(activity: MainActivity?): VideoPictureInPicture? {
    val controller = remember(activity) {
        activity?.takeIf { it.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE) }
            ?.let(::VideoPictureInPicture)
    }
    DisposableEffect(controller) {
        // Disallowing clears the Target, so the activity's params are rebuilt with auto-enter off.
        onDispose { controller?.allow(false) }
    }
    return controller
}

// Largest rectangle of the given aspect ratio centered inside the source.
internal fun fitVideo(source: Rect, aspect: Float): Rect {
    // Each side is capped both by the source and by the other side scaled by the aspect. For
    // example, a 1000x400 source at 2.0 gives 800x400, placed at left 100 and top 0.
    val width = minOf(source.width(), (source.height() * aspect).roundToInt()).coerceAtLeast(1)
    val height = minOf(source.height(), (source.width() / aspect).roundToInt()).coerceAtLeast(1)
    val left = source.left + (source.width() - width) / 2
    val top = source.top + (source.height() - height) / 2
    return Rect(left, top, left + width, top + height)
}
