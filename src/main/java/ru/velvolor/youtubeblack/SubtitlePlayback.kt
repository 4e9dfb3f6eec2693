/*
 * Applies the per-key subtitle choice from SubtitleStore to a Media3 player. Text tracks are
 * switched off when subtitles are disabled. Otherwise the first text group holding a track whose
 * label equals the target is overridden to that track.
 */
package ru.velvolor.youtubeblack

import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride

object SubtitlePlayback {
    fun select(player: Player, key: String) {
        val enabled = SubtitleStore.enabled(key)
        val target = if (SubtitleStore.russianSelected(key)) "Русский" else "Оригинал"
        val builder = player.trackSelectionParameters.buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_TEXT)
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !enabled)
        if (enabled) {
            val group = player.currentTracks.groups.firstOrNull { group ->
                group.type == C.TRACK_TYPE_TEXT && (0 until group.length)
                    .any { group.getTrackFormat(it).label == target }
            }
            if (group != null) {
                val index = (0 until group.length)
                    .first { group.getTrackFormat(it).label == target }
                builder.setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, index))
            }
        }
        val parameters = builder.build()
        // Assigns only on change, which avoids a redundant track reselection.
        if (player.trackSelectionParameters != parameters) {
            player.trackSelectionParameters = parameters
        }
    }
}
