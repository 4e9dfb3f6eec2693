package ru.velvolor.youtubeblack

import androidx.compose.runtime.DisposableEffectResult

/**
 * The identity check (===) stops a newer registration under the same id from being removed.
 */
class CoachAnchorDisposable(
    private val anchors: CoachAnchors?,
    private val id: String,
    private val owner: Any?
) : DisposableEffectResult {
    override fun dispose() {
        // Only remove the anchor if it is still registered by this owner
        if (anchors?.entries?.get(id)?.owner === owner) anchors?.entries?.remove(id)
    }
}
