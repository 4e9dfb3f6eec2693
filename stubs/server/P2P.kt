// Stand-in for the app's own backend (not in this repo), for tests and the start command: the
// server's P2P sharing switch and its download jobs. The downloading itself is a plain stand-in:
// a node with no peers, so jobs stay queued until retried or cancelled.
package ru.velvolor.youtubeblack.standin

import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import java.net.URI

internal fun p2pRoutes(call: Call): Reply? {
    if (!call.path.startsWith("/api/mobile/p2p")) return null
    val user = call.user ?: return unauthorized
    val state = call.site.readUser(user, "p2p.json")
    val jobs = state.get("jobs") as? ArrayNode ?: state.putArray("jobs")
    fun save() = call.site.writeUser(user, "p2p.json", state)
    fun job(id: String) = jobs.firstOrNull { it.path("id").asText() == id } as? ObjectNode
    call.match("GET", "/api/mobile/p2p")?.let {
        val enabled = state.path("enabled").asBoolean()
        val out = obj().put("enabled", enabled)
            .put("seeded", if (enabled) library(call.site, user).size() else 0).put("peers", 0)
        out.putArray("media_types").add("video").add("audio")
        out.set<ArrayNode>("jobs", jobs)
        return json(200, out)
    }
    call.match("POST", "/api/mobile/p2p")?.let {
        val enabled = call.json().get("enabled")?.takeIf { it.isBoolean } ?: return error(400, "Некорректный запрос")
        state.put("enabled", enabled.asBoolean())
        save()
        return none(204)
    }
    call.match("POST", "/api/mobile/p2p/download")?.let {
        val body = call.json()
        val url = body.path("url").asText().trim()
        val type = body.path("media_type").asText()
        val uri = runCatching { URI(url) }.getOrNull()
        if (uri == null || uri.scheme !in setOf("http", "https", "magnet") || type !in setOf("video", "audio")) {
            return error(400, "Некорректная ссылка")
        }
        if (!state.path("enabled").asBoolean()) return error(409, "Включите раздачу на сервере")
        val job = jobs.addObject().put("id", token(12)).put("url", url).put("media_type", type)
            .put("state", "queued").put("video", videoOf(uri, type) ?: url).put("progress", 0.0)
        save()
        return json(202, job)
    }
    call.match("POST", "/api/mobile/p2p/jobs/([A-Za-z0-9_-]+)/retry")?.let { (id) ->
        val job = job(id) ?: return error(404, "Загрузка не найдена")
        if (!state.path("enabled").asBoolean()) return error(409, "Включите раздачу на сервере")
        job.put("state", "queued").put("progress", 0.0).remove("error")
        save()
        return json(202, job)
    }
    call.match("DELETE", "/api/mobile/p2p/jobs/([A-Za-z0-9_-]+)")?.let { (id) ->
        val job = job(id) ?: return error(404, "Загрузка не найдена")
        // A running job is cancelled; a stopped one is cleared from the list.
        if (job.path("state").asText() in setOf("queued", "waiting", "downloading")) job.put("state", "cancelled")
        else jobs.remove(jobs.indexOf(job))
        save()
        return none(204)
    }
    return notFound
}

/** The library id a finished job would have: the YouTube id (audio_ for audio), as the app's offlineId. */
private fun videoOf(uri: URI, type: String): String? {
    val host = uri.host?.lowercase() ?: return null
    val id = when {
        host == "youtu.be" -> uri.path.trim('/')
        host.endsWith("youtube.com") && uri.path == "/watch" ->
            uri.rawQuery.orEmpty().split('&').firstOrNull { it.startsWith("v=") }?.removePrefix("v=")
        host.endsWith("youtube.com") -> Regex("/(?:shorts|live|embed)/([^/]+)/?").matchEntire(uri.path)?.groupValues?.get(1)
        else -> null
    }?.takeIf { Regex("[A-Za-z0-9_-]{11}").matches(it) } ?: return null
    return if (type == "audio") "audio_$id" else id
}
