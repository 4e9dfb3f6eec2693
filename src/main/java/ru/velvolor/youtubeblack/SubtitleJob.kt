/*
 * Immutable snapshot of one subtitle job's progress, held in SubtitleJobs.state.
 */
package ru.velvolor.youtubeblack

data class SubtitleJob(
    val key: String = "",
    val busy: Boolean = false,
    val message: String = "",
    val percent: Int? = null,
    val error: Boolean = false,
)
