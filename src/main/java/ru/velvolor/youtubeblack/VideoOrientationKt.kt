/*
 * Finds the hosting Activity and, while this composable stays in composition, holds an orientation
 * request with VideoOrientations, choosing landscape for fullscreen, then portrait for
 * lockPortrait, then user orientation.
 */
package ru.velvolor.youtubeblack

import android.app.Activity
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
fun VideoPlayerOrientation(fullscreen: Boolean = false, lockPortrait: Boolean = false) {
    val activity = LocalContext.current.let { context ->
        remember(context) {
            // Unwraps ContextWrapper layers until an Activity appears; the result is null if none
            // does.
            generateSequence(context) { (it as? ContextWrapper)?.baseContext }
                .filterIsInstance<Activity>()
                .firstOrNull()
        }
    }
    val orientation = when {
        fullscreen -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        lockPortrait -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        else -> ActivityInfo.SCREEN_ORIENTATION_USER
    }
    // Keyed on both values, so a change releases the previous lease before a new one is acquired.
    DisposableEffect(activity, orientation) {
        val release = activity?.let { VideoOrientations.acquire(it, orientation) }
        onDispose { release?.invoke() }
    }
}
