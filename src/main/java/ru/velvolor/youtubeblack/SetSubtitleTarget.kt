package ru.velvolor.youtubeblack

import androidx.compose.runtime.MutableState

/**
 * Выбрать видео целью для субтитров: ключ субтитров, название, id и признак
 * серверной записи.
 */
private class SetSubtitleTarget(
    private val video: LocalVideo,
    private val entry: LibraryEntry,
    private val subtitleTargetState: MutableState<SubtitleTarget?>,
) : () -> Unit {
    override fun invoke() {
        // Key, title and id come from the video but remote from the entry, so both must describe
        // the same item.
        subtitleTargetState.value =
            SubtitleTarget(
                key = video.subtitleKey,
                title = video.title,
                localId = video.id,
                remote = entry.remote
            )
    }
}
