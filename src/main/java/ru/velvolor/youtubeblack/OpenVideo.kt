/*
 * Click handler that opens a local recording through openMedia, which receives the prn flag,
 * owner, scope and validation state plus a block that chooses how to play it.
 */
package ru.velvolor.youtubeblack

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Открыть локальную запись через openMedia: аудио играет через [MusicPlayback],
 * видео выбирается в selectedId.
 */
internal class OpenVideo(
    private val video: LocalVideo,
    private val playlist: List<String>,
    private val selectedIdState: MutableState<String?>,
    private val prn: Boolean,
    private val owner: String,
    private val libraryScope: CoroutineScope,
    private val validationState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        openMedia(prn, owner, libraryScope, validationState) {
            if (video.isAudio) {
                // Audio plays under a prefixed key, so id 42 becomes local_42.
                MusicPlayback.play("local_${video.id}", playlist)
            } else {
                selectedIdState.value = video.id
            }
        }
    }
}
