// Stand-in for the app's own backend (not in this repo), for tests and the start command: sign-in.
// Telegram is a plain stand-in: a started login is confirmed by the stand-in's bot once it has
// been polled, so the first poll answers 202 and the next one 200 with a session. Every host but
// the issuer (id.example) points to the issuer for federated sign-in (grant, then exchange).
package ru.velvolor.youtubeblack.standin

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode

internal const val ISSUER_HOST = "id.example"
private const val LOGIN_SECONDS = 300L
private const val GRANT_SECONDS = 60L
private val challengeShape = Regex("[A-Za-z0-9_-]{43}")

/** The Telegram account that the stand-in's bot confirms logins for (telegram.json in the data folder). */
internal fun telegramAccount(store: Store): ObjectNode {
    val saved = readJson(java.io.File(store.root, "telegram.json"))
    return obj().put("telegram_id", saved.path("telegram_id").asText(StandInServer.TELEGRAM_ID))
        .put("name", saved.path("name").asText("Тестовый Пользователь"))
        .put("username", saved.path("username").asText("standin_user"))
}

internal fun auth(call: Call): Reply? {
    val site = call.site
    call.match("GET", "/api/mobile/auth/config")?.let {
        return if (site.host.substringBefore(':') == ISSUER_HOST) json(200, obj().put("mode", "legacy"))
        else json(200, obj().put("mode", "federation").put("version", 1)
            .put("issuer", "https://$ISSUER_HOST").put("audience", site.origin))
    }
    call.match("POST", "/api/mobile/auth/start")?.let { return start(call) }
    call.match("POST", "/api/mobile/auth/complete")?.let { return complete(call) }
    call.match("POST", "/api/mobile/auth/grant")?.let { return grant(call) }
    call.match("POST", "/api/mobile/auth/exchange")?.let { return exchange(call) }
    call.match("POST", "/api/mobile/auth/logout")?.let {
        val sessions = site.read("sessions.json")
        val bearer = call.bearer?.takeIf(sessions::has) ?: return unauthorized
        sessions.remove(bearer)
        site.write("sessions.json", sessions)
        return none(204)
    }
    call.match("GET", "/api/mobile/me")?.let {
        val user = call.user ?: return unauthorized
        return json(200, obj().set<JsonNode>("profile", site.profile(user)))
    }
    return null
}

private fun start(call: Call): Reply {
    val challenge = call.json().path("challenge").asText()
    if (!challengeShape.matches(challenge)) return error(400, "Invalid challenge")
    val logins = call.site.read("logins.json")
    logins.fieldNames().asSequence().toList()
        .filter { logins.path(it).path("expires_at").asLong() <= now() }.forEach { logins.remove(it) }
    val id = token(16)
    val secret = token()
    val code = digits(6)
    logins.set<JsonNode>(id, obj().put("secret", secret).put("challenge", challenge).put("code", code)
        .put("expires_at", now() + LOGIN_SECONDS * 1000).put("confirmed", false))
    call.site.write("logins.json", logins)
    return json(200, obj().put("id", id).put("secret", secret).put("code", code)
        .put("bot_url", "https://t.me/youtubeblack_standin_bot?start=$code").put("expires_in", LOGIN_SECONDS))
}

private fun complete(call: Call): Reply {
    val body = call.json()
    val site = call.site
    val logins = site.read("logins.json")
    val id = body.path("id").asText()
    val login = logins.get(id) as? ObjectNode
    if (login == null || login.path("secret").asText() != body.path("secret").asText()) {
        return error(401, "Unknown login")
    }
    if (login.path("expires_at").asLong() <= now()) {
        logins.remove(id)
        site.write("logins.json", logins)
        return error(410, "Login expired")
    }
    if (challenge(body.path("verifier").asText()) != login.path("challenge").asText()) {
        return error(401, "Invalid verifier")
    }
    if (!login.path("confirmed").asBoolean()) {
        // The bot confirms the code now; the next poll gets the session.
        login.put("confirmed", true)
        site.write("logins.json", logins)
        return json(202, obj().put("status", "pending"))
    }
    logins.remove(id)
    site.write("logins.json", logins)
    val profile = telegramAccount(call.store)
    val token = site.signIn(profile)
    return json(200, obj().put("token", token).set<JsonNode>("profile", profile))
}

private fun grant(call: Call): Reply {
    val user = call.user ?: return unauthorized
    val body = call.json()
    val audience = body.path("audience").asText()
    val challenge = body.path("challenge").asText()
    if (!Regex("https://[a-z0-9.-]+(:[0-9]{1,5})?").matches(audience) || audience.endsWith(":443")) {
        return error(400, "Invalid audience")
    }
    if (!challengeShape.matches(challenge)) return error(400, "Invalid challenge")
    val code = token()
    val grants = call.site.read("grants.json")
    grants.set<JsonNode>(code, obj().put("audience", audience).put("challenge", challenge)
        .put("telegram_id", user).put("expires_at", now() + GRANT_SECONDS * 1000))
    call.site.write("grants.json", grants)
    return json(200, obj().put("code", code).put("issuer", call.site.origin).put("audience", audience)
        .put("expires_in", GRANT_SECONDS))
}

/** Redeems a grant of the issuer (read from its folder, in place of a call between servers). */
private fun exchange(call: Call): Reply {
    val body = call.json()
    val issuer = call.store.site(ISSUER_HOST)
    val grants = issuer.read("grants.json")
    val code = body.path("code").asText()
    val grant = grants.get(code) as? ObjectNode ?: return error(400, "Invalid grant")
    grants.remove(code)
    issuer.write("grants.json", grants)
    if (grant.path("expires_at").asLong() <= now() || grant.path("audience").asText() != call.site.origin ||
        challenge(body.path("verifier").asText()) != grant.path("challenge").asText()
    ) return error(400, "Invalid grant")
    val profile = issuer.profile(grant.path("telegram_id").asText())
    val token = call.site.signIn(profile.deepCopy())
    return json(200, obj().put("origin", call.site.origin).put("token", token).set<JsonNode>("profile", profile))
}
