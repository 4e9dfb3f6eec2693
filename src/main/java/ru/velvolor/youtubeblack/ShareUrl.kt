/*
 * Fetches a server share link for a video, returning it only if the account still matches and the
 * link is well formed.
 */
package ru.velvolor.youtubeblack

import java.net.URI

import org.json.JSONObject

internal suspend fun shareUrlText(video: ServerVideo): String {
    check(!PrnAccess.isRestricted(video)) { "Для этого видео доступна только закрытая библиотека" }
    val credentials = CloudLibrary.credentials()?.takeIf { it.owner == video.owner && it.origin == video.origin }
        ?: error("Войдите в аккаунт библиотеки")
    val response = CloudLibrary.json(credentials, "/api/mobile/videos/${video.id}/share", JSONObject())
    // A response that arrives after an account switch is rejected.
    check(CloudLibrary.matches(credentials)) { "Аккаунт изменился" }
    val url = response.getString("url")
    val uri = URI(url)
    // Accept only an https link on the account's own origin under /share/, with no user info,
    // query or fragment.
    check(uri.scheme == "https" &&
            ServerAddress.normalize("${uri.scheme}://${uri.rawAuthority}") == credentials.origin &&
            uri.userInfo == null && uri.path.startsWith("/share/") &&
            uri.rawQuery == null && uri.rawFragment == null) { "Некорректная ссылка" }
    return url
}
