/*
 * Rebuilds a failed download's options against a catalogue fetched through signed-in yt-dlp. It
 * keeps the earlier height and audio track where the catalogue still offers them. Otherwise it
 * reports which choice the user must make again. Ready always carries options that use yt-dlp with
 * cookies, and SelectionRequired carries the reason.
 */
package ru.velvolor.youtubeblack

fun youtubeLoginRetry(
    previous: DownloadOptions,
    verifiedChoices: DownloadChoices
): YoutubeLoginRetryPlan {
    require(verifiedChoices.provider == "ytdlp" && !verifiedChoices.anonymous) {
        "An authenticated yt-dlp catalogue is required"
    }
    // The result is thrown away, so only the call's effect on the old options matters, and it
    // happens before any matching against the catalogue.
    previous.selector()
    // Audio-only downloads keep their height unchanged, and only video heights are matched against
    // the catalogue's positive heights.
    val height = if (previous.audioOnly) {
        previous.height
    } else {
        val available = verifiedChoices.heights.filter { it > 0 }
        if (available.isEmpty()) {
            return YoutubeLoginRetryPlan.SelectionRequired(
                YoutubeLoginRetryReason.QUALITY_UNAVAILABLE
            )
        }
        // Height 0 passes through untouched. Strict mode needs an exact match. Otherwise the
        // nearest height not above the old one is taken, so 720 against [480, 1080] becomes 480,
        // while 360 against [480] is QUALITY_UNAVAILABLE.
        if (previous.height == 0) {
            0
        } else if (previous.strict && previous.height !in available) {
            return YoutubeLoginRetryPlan.SelectionRequired(
                YoutubeLoginRetryReason.QUALITY_UNAVAILABLE
            )
        } else if (previous.strict) {
            previous.height
        } else {
            available.filter { it <= previous.height }.maxOrNull()
                ?: return YoutubeLoginRetryPlan.SelectionRequired(
                    YoutubeLoginRetryReason.QUALITY_UNAVAILABLE
                )
        }
    }
    // A stored key must match exactly one track. With no key and no id, the original track is
    // used, then the first track, or null when the catalogue lists no audio. An id from another
    // provider cannot be matched.
    val audio = when {
        previous.audioKey.isNotEmpty() -> verifiedChoices.audio.singleOrNull {
            it.key == previous.audioKey
        } ?: return YoutubeLoginRetryPlan.SelectionRequired(
            YoutubeLoginRetryReason.AUDIO_TRACK_UNAVAILABLE
        )
        previous.audioId.isEmpty() ->
            verifiedChoices.audio.firstOrNull { it.original } ?: verifiedChoices.audio.firstOrNull()
        previous.provider != "ytdlp" ->
            return YoutubeLoginRetryPlan.SelectionRequired(
                YoutubeLoginRetryReason.AUDIO_TRACK_UNAVAILABLE
            )
        else -> verifiedChoices.audio.singleOrNull { it.id == previous.audioId }
            ?: return YoutubeLoginRetryPlan.SelectionRequired(
                YoutubeLoginRetryReason.AUDIO_TRACK_UNAVAILABLE
            )
    }
    // Legacy clients are switched off and cookies are required, so the retry runs through the same
    // signed-in yt-dlp session that produced the catalogue.
    val options = previous.copy(
        height = height,
        audioId = audio?.id.orEmpty(),
        audioKey = audio?.key.orEmpty(),
        audioLabel = audio?.label.orEmpty(),
        legacyClients = false,
        provider = "ytdlp",
        anonymous = false,
        requiresCookies = true
    )
    options.selector()
    return YoutubeLoginRetryPlan.Ready(options)
}
