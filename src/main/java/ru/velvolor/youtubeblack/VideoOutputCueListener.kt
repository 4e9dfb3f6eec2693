/*
 * Forwards each cue update to a SubtitleView, styling it with the appearance and caption inset
 * that the Compose state holds at that moment.
 */
package ru.velvolor.youtubeblack

import androidx.compose.runtime.State
import androidx.media3.common.Player
import androidx.media3.common.text.CueGroup
import androidx.media3.ui.SubtitleView

internal class VideoOutputCueListener(
    private val captions: SubtitleView,
    private val latestAppearance: State<SubtitleAppearance>,
    private val latestCaptionInset: State<Float>,
) : Player.Listener {
    /**
     * Reads both states on every callback, so a style change applies from the next cues on without
     * registering the listener again.
     */
    override fun onCues(cueGroup: CueGroup) {
        SubtitleAppearance.apply(
            captions,
            latestAppearance.value,
            cueGroup.cues,
            latestCaptionInset.value,
        )
    }
}
