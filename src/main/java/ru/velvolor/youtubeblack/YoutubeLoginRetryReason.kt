/*
 * Says which earlier choice the signed-in catalogue could not satisfy.
 */
package ru.velvolor.youtubeblack

enum class YoutubeLoginRetryReason {
    AUDIO_TRACK_UNAVAILABLE,
    QUALITY_UNAVAILABLE
}
