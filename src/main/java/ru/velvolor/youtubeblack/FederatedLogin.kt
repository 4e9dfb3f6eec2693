/*
 * Runs a two-step sign-in for an Account. begin asks the target whether it hands login to the
 * shared identity origin, then starts a login there or on the target itself, using a challenge
 * derived from a random verifier, and returns a pending record. complete later finishes that login
 * from the pending record. When federated, the identity origin's saved token is turned into a
 * grant for the target, which the target exchanges for its own session. The pending JSON carries
 * the verifier, the issuer origin, the federated flag and the deadline between the two calls.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import org.json.JSONObject

object FederatedLogin {
    suspend fun begin(context: Context, target: Account): JSONObject {
        // The identity origin is never federated with itself. A 404 or "legacy" mode keeps login
        // on the target, and any status other than 200 aborts.
        val federated = if (target.origin == "https://id.example") false else {
            val (status, discovery) = target.request("/api/mobile/auth/config")
            if (status == 404) false
            else {
                check(status == 200) { "Не удалось проверить способ входа" }
                if (discovery.optString("mode") == "legacy") false
                else { validateMetadata(discovery, target.origin); true }
            }
        }
        val issuer = if (federated) Account(context, origin = "https://id.example") else target
        // With a token already saved for the identity origin, the interactive start is skipped, so
        // begin returns the target session instead of a pending record.
        if (federated && issuer.load().optString("token").isNotBlank()) return exchange(issuer, target)

        val verifier = issuer.random()
        val (status, data) = issuer.request("/api/mobile/auth/start", JSONObject().put("challenge", issuer.challenge(verifier)))
        if (status != 200) throw IllegalStateException(when (status) {
            429 -> "Слишком много запросов. Подождите минуту"
            503 -> "На сервере не настроен вход через Telegram"
            else -> "Не удалось начать вход ($status)"
        })
        // The deadline is now plus expires_in clamped to 1..300 seconds: 900 gives now+300, and 0
        // gives now+1. getInt throws if expires_in is missing.
        data.put("verifier", verifier).put("auth_origin", issuer.origin).put("federated", federated)
            .put("deadline", System.currentTimeMillis() / 1000 + data.getInt("expires_in").coerceIn(1, 300))
        return JSONObject().put("origin", target.origin).put("pending", data)
    }

    /**
     * All four fields must match, with audience equal to the target origin exactly, or an
     * IllegalArgumentException is thrown.
     */
    fun validateMetadata(metadata: JSONObject, target: String) = require(
        metadata.optString("mode") == "federation" &&
            metadata.optInt("version") == 1 &&
            metadata.optString("issuer") == "https://id.example" &&
            metadata.optString("audience") == target) {
        "Сервер не поддерживает общий вход через нашего бота"
    }

    suspend fun complete(context: Context, target: Account, pending: JSONObject): Pair<Int, JSONObject> {
        val federated = pending.optBoolean("federated")
        val issuerOrigin = if (federated) "https://id.example" else target.origin
        // A record without auth_origin falls back to the expected origin and passes; one started
        // against another origin fails.
        require(pending.optString("auth_origin", issuerOrigin) == issuerOrigin)
        val issuer = Account(context, origin = issuerOrigin)
        if (federated && issuer.load().optString("token").isNotBlank()) return 200 to exchange(issuer, target)
        val (status, data) = issuer.request("/api/mobile/auth/complete", JSONObject()
            .put("id", pending.getString("id")).put("secret", pending.getString("secret"))
            .put("verifier", pending.getString("verifier")))
        // Failure statuses and non-federated results go back unchanged for the caller to handle.
        if (status != 200 || !federated) return status to data
        require(data.optString("token").isNotBlank() && data.has("profile"))
        // The issuer token is saved before the exchange so a later begin or complete can reuse it.
        issuer.save(data.put("origin", issuerOrigin))
        return 200 to exchange(issuer, target)
    }

    private suspend fun exchange(issuer: Account, target: Account): JSONObject {
        val state = issuer.load(); val token = state.optString("token")
        val telegramId = state.getJSONObject("profile").getString("telegram_id")
        check(token.isNotBlank()) { "Войдите через Telegram ещё раз" }
        val verifier = target.random()
        val (status, grant) = issuer.request("/api/mobile/auth/grant", JSONObject()
            .put("audience", target.origin).put("challenge", target.challenge(verifier)), token)
        // The stored token is cleared only if it is still the one just sent, so a token saved
        // meanwhile survives.
        if (status == 401 && issuer.load().optString("token") == token) issuer.clear()
        check(status == 200) { if (status == 401) "Войдите через Telegram ещё раз" else "Общий вход временно недоступен" }
        require(grant.optString("issuer") == "https://id.example" &&
            grant.optString("audience") == target.origin)
        val (accepted, session) = target.request("/api/mobile/auth/exchange", JSONObject()
            .put("code", grant.getString("code")).put("verifier", verifier))
        // The session must name the target origin, carry a token and belong to the same
        // telegram_id as the issuer profile.
        check(accepted == 200 && session.optString("origin") == target.origin &&
            session.optString("token").isNotBlank() &&
            session.optJSONObject("profile")?.optString("telegram_id") == telegramId) {
            "Не удалось подключить аккаунт. Попробуйте ещё раз"
        }
        return session
    }
}
