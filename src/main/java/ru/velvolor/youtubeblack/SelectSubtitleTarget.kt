/*
 * A no-argument callback that fills subtitleTarget for one server item.
 */
package ru.velvolor.youtubeblack

import androidx.compose.runtime.MutableState

private class SelectSubtitleTarget(
    private val videos: List<LocalVideo>,
    private val server: ServerVideo,
    private val subtitleTarget: MutableState<SubtitleTarget?>,
) : () -> Unit {
    override fun invoke() {
        val local = videos.firstOrNull { it.id == server.offlineId }
            // If no local copy matches offlineId, the key becomes "server_<owner>_<id>" and the
            // local id is null.
            subtitleTarget.value = SubtitleTarget(local?.subtitleKey
                ?: "server_${server.owner}_${server.id}", server.title, local?.id, server)
    }
}
