/*
 * Connects the fullscreen policy to Compose and the Android sensors. VideoFullscreenState keeps
 * the policy in Compose state and replaces it on every toggle or event.
 * rememberVideoFullscreenState feeds it the automatic-switch flag and, while the lifecycle is
 * resumed, rotation events. Those events come from a composition local or from a flow built on
 * OrientationEventListener and the auto-rotate system setting, which waits 250 ms before
 * confirming a new axis.
 */
package ru.velvolor.youtubeblack

import android.content.ContentResolver
import android.content.Context
import android.database.ContentObserver
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.OrientationEventListener
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

internal class VideoFullscreenState {
    /**
     * Held in mutableStateOf, so composables reading fullscreen or portraitLocked recompose
     * whenever a new policy copy is assigned.
     */
    private var policy by mutableStateOf(VideoFullscreenPolicy())

    val fullscreen: Boolean
        get() = policy.fullscreen

    val portraitLocked: Boolean
        get() = policy.portraitLocked

    fun enterFullscreen() {
        policy = policy.manually(fullscreen = true)
    }

    fun exitFullscreen() {
        policy = policy.manually(fullscreen = false)
    }

    internal fun observe(event: VideoRotationEvent) {
        policy = policy.observe(event)
    }

    internal fun allowAutomatic(enabled: Boolean) {
        policy = policy.allowAutomatic(enabled)
    }
}

@Composable
internal fun rememberVideoFullscreenState(key: Any, autoSwitchEnabled: Boolean = true): VideoFullscreenState {
    // A new key discards the old state and starts again from the default policy.
    val state = remember(key) { VideoFullscreenState() }
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // A provided LocalVideoRotationEvents flow replaces the sensor-backed one, which is built once
    // per context.
    val events = LocalVideoRotationEvents.current ?: remember(context) { androidVideoRotationEvents(context) }

    // Reruns whenever autoSwitchEnabled changes, so toggling it back on can apply the stable axis
    // right away.
    LaunchedEffect(state, autoSwitchEnabled) { state.allowAutomatic(autoSwitchEnabled) }
    LaunchedEffect(state, events, lifecycle) {
        // Collection is cancelled when the lifecycle drops below RESUMED and restarted on resume,
        // which re-registers the listeners and sends a fresh initial event.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) { events.collect(state::observe) }
    }

    // VideoPlayerOrientation is composed with these arguments only while a manual exit holds the
    // portrait lock.
    if (state.portraitLocked) VideoPlayerOrientation(false, true)
    return state
}

internal val LocalVideoRotationEvents = staticCompositionLocalOf<Flow<VideoRotationEvent>?> { null }

/**
 * Consecutive equal events are dropped by distinctUntilChanged before they reach the policy.
 */
private fun androidVideoRotationEvents(context: Context) = callbackFlow {
    val handler = Handler(Looper.getMainLooper())
    val resolver = context.contentResolver
    // Natural orientation is landscape when the display mode is wider than it is tall; any failure
    // or missing display falls back to false.
    val naturalLandscape = runCatching {
        context.display?.mode?.let { it.physicalWidth > it.physicalHeight } ?: false
    }.getOrDefault(false)
    var automatic = autoRotate(resolver)
    var raw: VideoDeviceAxis? = null
    var confirmed: VideoDeviceAxis? = null
    // An axis counts as confirmed once it has been held for the debounce delay.
    val confirm = Runnable {
        // The runnable is removed on every axis change, so when it runs raw still holds the axis
        // it was scheduled for; a null raw sends nothing.
        raw?.let {
            confirmed = it
            trySend(VideoRotationEvent(it, automatic))
        }
    }
    val orientation = object : OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL) {
        override fun onOrientationChanged(degrees: Int) {
            val axis = videoDeviceAxis(degrees, naturalLandscape)
            // Readings that stay in the same band do nothing, so sensor jitter does not restart
            // the 250 ms wait.
            if (axis == raw) return
            handler.removeCallbacks(confirm)
            raw = axis
            // Each change is first sent at once with a false flag; a null axis stops here and
            // never becomes confirmed.
            trySend(VideoRotationEvent(axis, automatic, false))
            if (axis != null) {
                // Returning to the already confirmed axis is sent at once without waiting, e.g.
                // Portrait confirmed, tilt into a gap, then back to Portrait.
                if (axis == confirmed) trySend(VideoRotationEvent(axis, automatic))
                else handler.postDelayed(confirm, 250)
            }
        }
    }
    val observer = object : ContentObserver(handler) {
        override fun onChange(self: Boolean) {
            automatic = autoRotate(resolver)
            // A change in the auto-rotate setting resends the current raw axis, flagged true only
            // if that axis is already confirmed.
            trySend(VideoRotationEvent(raw, automatic, raw != null && raw == confirmed))
        }
    }
    // Success is recorded so that awaitClose unregisters only an observer that was actually
    // registered.
    val observingRotation = runCatching {
        resolver.registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), false, observer)
    }.isSuccess
    // The first event carries no axis, only the current auto-rotate setting.
    trySend(VideoRotationEvent(null, automatic))
    // Without an orientation sensor, only setting changes produce events.
    if (orientation.canDetectOrientation()) orientation.enable()
    awaitClose {
        orientation.disable()
        handler.removeCallbacks(confirm)
        if (observingRotation) resolver.unregisterContentObserver(observer)
    }
}.distinctUntilChanged()

/**
 * A missing setting defaults to 1, meaning on, and a failed read also counts as on.
 */
private fun autoRotate(resolver: ContentResolver) =
    runCatching { Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 1) == 1 }.getOrDefault(true)
