/*
 * Outcomes of asking to queue a YouTube sign-in. Only SelectionRequired carries data, which is the
 * retry reason.
 */
package ru.velvolor.youtubeblack

sealed interface YoutubeLoginQueueResult {
    data object AlreadyAvailable : YoutubeLoginQueueResult
    data object AlreadyRunning : YoutubeLoginQueueResult
    data object Queued : YoutubeLoginQueueResult
    data object NoLongerPending : YoutubeLoginQueueResult
    data class SelectionRequired(val reason: YoutubeLoginRetryReason) : YoutubeLoginQueueResult
}
