/*
 * Keeps the activity's picture-in-picture parameters in step with three inputs: whether PiP is
 * allowed, the size of the video now playing, and the window bounds of the player view that
 * sourceModifier reports. Every input update calls apply. apply derives a Target holding an aspect
 * ratio and a source rect hint, or null when any input is missing or the bounds are empty. It
 * pushes new params only when the Target changes, and auto-enter is on exactly when a Target
 * exists.
 */
package ru.velvolor.youtubeblack

import android.app.PictureInPictureParams
import android.graphics.Rect
import android.util.Rational
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import kotlin.math.roundToInt

internal class VideoPictureInPicture(private val activity: MainActivity) {
    private var allowed = false
    private var videoSize: VideoSize? = null
    private var applied: Target? = null
    private var bounds: Rect? = null

    val sourceModifier: Modifier = Modifier.onGloballyPositioned { coordinates ->
        updateBounds(coordinates.boundsInWindow())
    }

    fun allow(enabled: Boolean) {
        allowed = enabled
        apply()
    }

    fun updatePlayback(player: Player) {
        val size = player.videoSize
        // The size is kept only while playback is wanted, not idle or ended, and both sides are
        // positive; otherwise the Target becomes null.
        videoSize = size.takeIf {
            player.playWhenReady && player.playbackState != Player.STATE_IDLE &&
                player.playbackState != Player.STATE_ENDED &&
                it.width > 0 && it.height > 0
        }
        apply()
    }

    private fun updateBounds(value: androidx.compose.ui.geometry.Rect) {
        bounds = Rect(value.left.roundToInt(), value.top.roundToInt(), value.right.roundToInt(), value.bottom.roundToInt())
        apply()
    }

    private fun apply() {
        if (activity.isDestroyed) return
        val currentBounds = bounds
        val size = videoSize
        val target = if (!allowed || size == null || currentBounds == null || currentBounds.isEmpty) null
        else {
            // Width is scaled by the pixel ratio. For example, 1920x1080 at ratio 1.0 gives 1.778,
            // sent as Rational(1778, 1000), while an aspect of 3.0 clamps to Rational(2380, 1000).
            val aspect = size.width * size.pixelWidthHeightRatio / size.height
            // Picture-in-picture only accepts aspect ratios within these limits.
            val clamped = aspect.coerceIn(0.42f, 2.38f)
            Target(
                aspect = Rational((clamped * 1000.0f).roundToInt(), 1000),
                frame = fitVideo(currentBounds, aspect)
            )
        }
        if (target == applied) return
        applied = target

        val builder = PictureInPictureParams.Builder().apply {
            if (target != null) {
                setAspectRatio(target.aspect)
                setSourceRectHint(target.frame)
                setSeamlessResizeEnabled(true)
            }
        }
        activity.setPictureInPictureParams(builder.setAutoEnterEnabled(target != null).build())
    }

    private data class Target(val aspect: Rational, val frame: Rect)
}
