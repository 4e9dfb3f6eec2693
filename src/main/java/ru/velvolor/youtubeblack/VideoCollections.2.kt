package ru.velvolor.youtubeblack

import org.json.JSONObject

/**
 * Status checks run before the IllegalArgumentException branch, and anything unmatched gets the
 * generic retry message.
 */
internal fun videoCollectionsError(error: Throwable): String =
    when {
        // A missing identity and a 401 from the server both ask the user to sign in.
        error is VideoCollectionsSignInException ||
            (error as? ServerApiException)?.status == 401 -> "Войдите в аккаунт, чтобы синхронизировать подборки"
        (error as? ServerApiException)?.status == 403 -> "Подборки недоступны для этого аккаунта"
        (error as? ServerApiException)?.status == 404 -> "Подборки пока недоступны на этом сервере"
        (error as? ServerApiException)?.status == 409 -> "Это название уже занято или достигнут лимит подборок"
        // The exception's own message is shown, so the text of a rejected name reaches the user.
        error is IllegalArgumentException -> error.message ?: "Проверьте название подборки"
        else -> "Не удалось обновить подборки. Повторите попытку"
    }

internal fun videoCollectionsClient(
    identity: () -> PrnCollectionsIdentity?,
    request: suspend (CloudCredentials, String, JSONObject?) -> JSONObject,
): PrnCollectionsClient = PrnCollectionsClient(
    identity = identity,
    permitted = { identity() != null },
    authorize = {
        identity() ?: throw VideoCollectionsSignInException()
    },
    request = request,
    basePath = "/api/mobile/video/collections",
    validKey = VideoCollectionKeys::valid,
    favoritesAllowed = false,
    errorText = ::videoCollectionsError,
    accessError = ::VideoCollectionsSignInException,
) { error ->
    error is VideoCollectionsSignInException ||
        error is ServerApiException && error.status in listOf(401, 403)
}
