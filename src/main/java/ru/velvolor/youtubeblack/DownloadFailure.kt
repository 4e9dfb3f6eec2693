/*
 * Maps a download error to a user-facing recovery class and its Russian message by walking the
 * throwable's cause chain. downloadFailure tests typed exceptions and lowercased message text in a
 * fixed priority order, and the first match wins. downloadFailureMessage returns the YouTube
 * wording, or neutral site wording for other sources. requiresYoutubeAccount exposes the matched
 * class's needsAccount flag.
 */
package ru.velvolor.youtubeblack

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Collections
import java.util.IdentityHashMap
import org.schabi.newpipe.extractor.exceptions.AgeRestrictedContentException
import org.schabi.newpipe.extractor.exceptions.PaidContentException
import org.schabi.newpipe.extractor.exceptions.PrivateContentException
import org.schabi.newpipe.extractor.exceptions.SignInConfirmNotBotException
import org.schabi.newpipe.extractor.exceptions.YoutubeMusicPremiumContentException

/** User-facing recovery classes for a YouTube download attempt. */
enum class DownloadFailure(val message: String, val needsAccount: Boolean = false) {
    METERED("Загрузки через лимитную сеть отключены в настройках. Подключитесь к Wi-Fi."),
    ARCHIVED("Ролик уже есть в архиве скачиваний."),
    LOGIN_TIMEOUT("Проверка заняла слишком много времени. Попробуйте ещё раз."),
    SESSION_EXPIRED("Сессия YouTube истекла. Войдите снова.", true),
    COOKIES_REQUIRED("Для этой загрузки включите сохранённые cookies YouTube.", true),
    BOT_CHECK("YouTube запросил подтверждение, что вы не бот. Попробуйте позже."),
    MEMBERS_ONLY("Видео доступно только подписчикам канала на YouTube.", true),
    PRIVATE_VIDEO("Это закрытое видео. Для него нужен доступ на YouTube.", true),
    AGE_RESTRICTED("Для этого видео нужно подтвердить возраст на YouTube.", true),
    REGION("Видео недоступно в вашем регионе."),
    UNAVAILABLE("Видео удалено или недоступно на YouTube."),
    SIGN_IN("Для этого видео нужен вход на YouTube.", true),
    NETWORK("Не удалось подключиться к YouTube. Проверьте интернет и повторите."),
    FORBIDDEN("YouTube отклонил загрузку. Попробуйте ещё раз позже."),
    FORMAT("Этот вариант загрузки недоступен. Выберите другое качество или дорожку."),
    OTHER("Не удалось получить видео. Попробуйте ещё раз.");
}

internal fun downloadFailureMessage(error: Throwable): String {
    val failure = downloadFailure(error)
    return failure.message
}

/**
 * A PrnAccessRequiredException skips classification and shows its own message, or a fixed text
 * when it has none. YouTube sources get the enum text unchanged.
 */
internal fun downloadFailureMessage(error: Throwable, source: MediaSource): String {
    if (error is PrnAccessRequiredException) {
        return error.message ?: "Для этого раздела нужен Pro"
    }
    if (source == MediaSource.YOUTUBE) return downloadFailureMessage(error)

    // Other sources get neutral site wording in place of YouTube-specific wording, and the four
    // account-related classes share one message. METERED, ARCHIVED, LOGIN_TIMEOUT, REGION, FORMAT
    // and OTHER keep the enum text.
    return when (val failure = downloadFailure(error)) {
        DownloadFailure.BOT_CHECK ->
            "Сайт запросил проверку доступа. Попробуйте позже."
        DownloadFailure.MEMBERS_ONLY,
        DownloadFailure.SIGN_IN,
        DownloadFailure.COOKIES_REQUIRED,
        DownloadFailure.SESSION_EXPIRED ->
            "Это видео требует авторизации и недоступно для загрузки без входа."
        DownloadFailure.PRIVATE_VIDEO ->
            "Это закрытое видео. Для него нужен доступ на сайте."
        DownloadFailure.AGE_RESTRICTED ->
            "Для этого видео нужно подтвердить возраст на сайте."
        DownloadFailure.UNAVAILABLE ->
            "Видео удалено или недоступно."
        DownloadFailure.NETWORK ->
            "Не удалось подключиться к сайту. Проверьте интернет и повторите."
        DownloadFailure.FORBIDDEN ->
            "Сайт отклонил загрузку. Попробуйте ещё раз позже."
        else -> failure.message
    }
}

/**
 * True for SESSION_EXPIRED, COOKIES_REQUIRED, MEMBERS_ONLY, PRIVATE_VIDEO, AGE_RESTRICTED and
 * SIGN_IN, the classes built with needsAccount set.
 */
internal fun requiresYoutubeAccount(error: Throwable): Boolean = downloadFailure(error).needsAccount

private fun downloadFailure(error: Throwable): DownloadFailure {
    // Identity set stops the cause chain walk on cycles.
    val seen = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
    // The chain starts with error itself, so an exception with no cause is still inspected.
    val causes = generateSequence(error) { it.cause }
        .takeWhile { seen.add(it) }
        .toList()
    // Messages from every cause are joined and lowercased, so a phrase matches whichever layer
    // wrapped it and whatever its case. Null messages add nothing.
    val rawText = causes.joinToString("\n") { it.message.orEmpty() }.lowercase()
    // Typographic apostrophes become ASCII, so "you’re" in a message matches the needles below.
    val text = rawText.replace('\u2019', '\'')

    // Branch order sets the priority: app-specific exceptions come first, then account and access
    // text, then network and HTTP, then format. For example, "Sign in to confirm you're not a bot"
    // contains "sign in" but becomes BOT_CHECK because that branch comes earlier.
    return when {
        causes.any { it is YoutubeMeteredNetworkException } ->
            DownloadFailure.METERED
        causes.any { it is YoutubeDownloadArchivedException } ->
            DownloadFailure.ARCHIVED
        causes.any { it is YoutubeLoginCheckTimeoutException } ->
            DownloadFailure.LOGIN_TIMEOUT
        // This check runs on the original error before the cookies check, so a true result wins
        // over a YoutubeCookiesRequiredException in the same chain.
        requiresYoutubeLogin(error) ->
            DownloadFailure.SESSION_EXPIRED
        causes.any { it is YoutubeCookiesRequiredException } ->
            DownloadFailure.COOKIES_REQUIRED
        causes.any { it is SignInConfirmNotBotException } ||
            text.containsAny(
                "confirm you're not a bot",
                "confirm you are not a bot",
                "confirm that you're not a bot",
                "confirm that you are not a bot"
            ) ->
            DownloadFailure.BOT_CHECK
        text.containsAny(
            "members-only",
            "members only",
            "available to this channel's members",
            "join this channel to get access"
        ) -> DownloadFailure.MEMBERS_ONLY
        causes.any { it is PrivateContentException } ||
            text.containsAny("private video", "this video is private") ->
            DownloadFailure.PRIVATE_VIDEO
        causes.any { it is AgeRestrictedContentException } ||
            text.containsAny("confirm your age", "age-restricted", "age restricted", "age restriction") ->
            DownloadFailure.AGE_RESTRICTED
        text.containsAny(
            "not available in your country",
            "not made this video available in your country",
            "not available in your region",
            "geo-restricted",
            "geo restricted"
        ) -> DownloadFailure.REGION
        // Paid and Music Premium content exceptions are reported as SIGN_IN, ahead of the generic
        // sign-in text.
        causes.any { it is PaidContentException || it is YoutubeMusicPremiumContentException } ->
            DownloadFailure.SIGN_IN
        text.containsAny(
            "sign in",
            "not signed in",
            "must be logged in",
            "login required",
            "login_required",
            "authentication required"
        ) -> DownloadFailure.SIGN_IN
        text.containsAny(
            "video unavailable",
            "video is unavailable",
            "this video is not available",
            "video has been removed",
            "removed by the uploader",
            "video is no longer available",
            "video does not exist",
            "deleted video"
        ) -> DownloadFailure.UNAVAILABLE
        // Typed network exceptions are checked after the content-state text. A chain that holds
        // both a "video unavailable" message and a SocketTimeoutException therefore stays
        // UNAVAILABLE.
        causes.any {
            it is SocketTimeoutException || it is UnknownHostException || it is ConnectException
        } -> DownloadFailure.NETWORK
        // Catches network failures known only by their message text; "timeout" also covers
        // wordings such as "read timeout".
        text.containsAny(
            "timed out",
            "timeout",
            "unable to resolve host",
            "name or service not known",
            "temporary failure in name resolution",
            "network is unreachable",
            "no route to host",
            "connection refused",
            "connection reset"
        ) -> DownloadFailure.NETWORK
        // 403 is matched only in these phrasings, so a bare 403 elsewhere in the text falls
        // through to the format check or OTHER.
        text.containsAny("http error 403", "403 forbidden", "http status 403", "http status code 403") ->
            DownloadFailure.FORBIDDEN
        // Includes a Russian phrase, which is compared in lowercase like the rest.
        text.containsAny(
            "requested format is not available",
            "requested format not available",
            "no video formats found",
            "не найдены доступные видеоформаты"
        ) -> DownloadFailure.FORMAT
        else -> DownloadFailure.OTHER
    }
}

/**
 * A plain case-sensitive substring test, so every needle must be lowercase to match the lowercased
 * text.
 */
private fun String.containsAny(vararg needles: String): Boolean = needles.any { contains(it) }
