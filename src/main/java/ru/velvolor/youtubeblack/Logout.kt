/*
 * Sends a logout request authorised by the previous token; runCatching discards any failure,
 * including a missing token.
 */
package ru.velvolor.youtubeblack

import org.json.JSONObject

internal suspend fun logout(account: Account, previous: JSONObject) {
    runCatching {
        account.request("/api/mobile/auth/logout", JSONObject(), previous.getString("token"))
    }
}
