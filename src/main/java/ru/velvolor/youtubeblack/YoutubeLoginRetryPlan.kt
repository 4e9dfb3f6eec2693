/*
 * The outcome of a login retry: either options that can run, or why a choice must be made again.
 */
package ru.velvolor.youtubeblack

sealed interface YoutubeLoginRetryPlan {
    data class Ready(val options: DownloadOptions) : YoutubeLoginRetryPlan
    data class SelectionRequired(
        val reason: YoutubeLoginRetryReason
    ) : YoutubeLoginRetryPlan
}
