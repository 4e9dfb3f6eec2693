/*
 * Stores the user's subtitle scale and vertical position, and applies them to a media3
 * SubtitleView. read and save use the same private preferences file and keys, so values written by
 * save come back through read. apply combines the system captioning font scale with the stored
 * scale. It then rebuilds every cue so that it sits at the chosen line.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import android.view.accessibility.CaptioningManager
import androidx.media3.common.text.Cue
import androidx.media3.ui.SubtitleView

data class SubtitleAppearance(
    val scale: Float = 1f,
    val position: SubtitlePosition = SubtitlePosition.BOTTOM
) {
    companion object {
        fun read(context: Context): SubtitleAppearance {
            val preferences = context.getSharedPreferences(
                "subtitle-appearance",
                Context.MODE_PRIVATE
            )
            // Non-finite stored values fall back to 1, and other values are clamped to 0.75..2, so
            // a stored 3.0 reads as 2.
            val scale = preferences.getFloat("scale", 1f)
                .takeIf { it.isFinite() }
                ?.coerceIn(0.75f, 2f)
                ?: 1f
            // A missing or unknown stored name falls back to BOTTOM.
            val position = SubtitlePosition.entries.find {
                it.name == preferences.getString("position", null)
            } ?: SubtitlePosition.BOTTOM
            return SubtitleAppearance(scale, position)
        }

        fun save(context: Context, value: SubtitleAppearance) {
            context
                .getSharedPreferences("subtitle-appearance", Context.MODE_PRIVATE)
                .edit()
                .putFloat("scale", value.scale)
                .putString("position", value.position.name)
                .apply()
        }

        fun apply(
            view: SubtitleView?,
            value: SubtitleAppearance,
            cues: List<Cue>,
            bottomInset: Float = 0f
        ) {
            view ?: return
            val captioningScale = view.context
                .getSystemService(CaptioningManager::class.java)
                ?.fontScale ?: 1f
            // Embedded sizes are turned off so the fractional size set next governs every cue.
            view.setApplyEmbeddedFontSizes(false)
            view.setFractionalTextSize(
                SubtitleView.DEFAULT_TEXT_SIZE_FRACTION * captioningScale * value.scale
            )
            // Only BOTTOM is lifted by bottomInset, clamped to 0.4..0.92. For example, a line of
            // 0.9 with an inset of 0.1 gives 0.8.
            val line = if (value.position == SubtitlePosition.BOTTOM) {
                (value.position.line - bottomInset).coerceIn(0.4f, 0.92f)
            } else {
                value.position.line
            }
            // Every cue's own line and anchor are replaced by the same fractional line and anchor.
            view.setCues(cues.map {
                it.buildUpon()
                    .setLine(line, Cue.LINE_TYPE_FRACTION)
                    .setLineAnchor(value.position.anchor)
                    .build()
            })
        }
    }
}
