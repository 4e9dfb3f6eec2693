// Stand-in for the app's own backend (not in this repo), for tests and the start command: an
// account's private text notes (versions, conflicts) and voice notes (audio files), each paged by
// a sequence number that grows with every change.
package ru.velvolor.youtubeblack.standin

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.File

private const val MAX_POSITION = 7L * 24 * 60 * 60 * 1000
private const val MAX_AUDIO = 8_388_608
private val mediaKey = Regex("(?:yt:[A-Za-z0-9_-]{11}|sha256:[a-f0-9]{64}|local:[A-Za-z0-9_.:-]{1,160})")
private val sha = Regex("[a-f0-9]{64}")

private fun ObjectNode.notes(): ObjectNode = get("notes") as? ObjectNode ?: putObject("notes")

private fun page(state: ObjectNode, query: Map<String, String>, most: Int): Reply {
    val after = query["after"]?.toLongOrNull() ?: 0L
    val limit = query["limit"]?.toIntOrNull()?.coerceIn(1, most) ?: most
    val newer = state.notes().elements().asSequence().filter { it.path("seq").asLong() > after }
        .sortedBy { it.path("seq").asLong() }.toList()
    val page = newer.take(limit)
    val out = obj().put("cursor", page.lastOrNull()?.path("seq")?.asLong() ?: after).put("has_more", newer.size > limit)
    out.putArray("notes").addAll(page)
    return json(200, out)
}

private fun conflict(error: String, note: JsonNode) = json(409, obj().put("error", error).set<JsonNode>("note", note))

internal fun noteRoutes(call: Call): Reply? {
    val site = call.site
    call.match("GET", "/api/mobile/notes")?.let {
        val user = call.user ?: return unauthorized
        return page(site.readUser(user, "notes.json"), call.query, 200)
    }
    call.match("PUT", "/api/mobile/notes/([0-9a-f-]{36})")?.let { (id) ->
        val user = call.user ?: return unauthorized
        val body = call.json()
        val key = body.path("media_key").asText()
        val text = body.get("text")?.takeIf { it.isTextual }?.asText()
        val deleted = body.get("deleted")?.takeIf { it.isBoolean }?.asBoolean()
        val position = body.get("position_ms")
        val base = body.get("base_version")?.takeIf { it.isIntegralNumber }?.asLong()
        if (!isUuid(id) || !mediaKey.matches(key) || text == null || deleted == null || base == null || base < 0 ||
            text.codePointCount(0, text.length) > 4000 || (!deleted && text.isBlank()) ||
            !(position == null || position.isNull || position.isIntegralNumber && position.asLong() in 0..MAX_POSITION)
        ) return error(400, "Некорректная заметка")
        val state = site.readUser(user, "notes.json")
        val existing = state.notes().get(id) as? ObjectNode
        if (existing != null && (existing.path("version").asLong() != base || existing.path("media_key").asText() != key)) {
            return conflict("conflict", existing)
        }
        val seq = state.path("seq").asLong() + 1
        val time = now()
        val note = obj().put("id", id).put("media_key", key).put("text", text)
        if (position == null || position.isNull) note.putNull("position_ms") else note.put("position_ms", position.asLong())
        note.put("created_at", existing?.path("created_at")?.asLong() ?: time).put("updated_at", time)
            .put("deleted", deleted).put("version", (existing?.path("version")?.asLong() ?: 0) + 1).put("seq", seq)
        state.put("seq", seq).notes().set<JsonNode>(id, note)
        site.writeUser(user, "notes.json", state)
        return json(if (existing == null) 201 else 200, note)
    }
    call.match("GET", "/api/mobile/voice-notes")?.let {
        val user = call.user ?: return unauthorized
        return page(site.readUser(user, "voice.json"), call.query, 100)
    }
    call.match("PUT", "/api/mobile/voice-notes/([0-9a-f-]{36})/audio")?.let { (id) ->
        val user = call.user ?: return unauthorized
        val audio = call.body
        val meta = obj().put("media_key", call.header("X-YB-Media-Key").orEmpty())
            .put("position_ms", call.header("X-YB-Position-Ms")?.toLongOrNull() ?: -1)
            .put("duration_ms", call.header("X-YB-Duration-Ms")?.toLongOrNull() ?: -1)
            .put("size", audio.size.toLong()).put("sha256", call.header("X-YB-Sha256").orEmpty())
        if (!isUuid(id) || !validVoice(meta) || audio.size < 12 || String(audio, 4, 4, Charsets.US_ASCII) != "ftyp") {
            return error(400, "Некорректная запись")
        }
        if (sha256(audio) != meta.path("sha256").asText()) return error(422, "checksum_mismatch")
        val state = site.readUser(user, "voice.json")
        (state.notes().get(id) as? ObjectNode)?.let { existing ->
            return when {
                existing.path("deleted").asBoolean() -> conflict("note_deleted", existing)
                sameMedia(existing, meta) -> json(200, existing)
                else -> conflict("conflict", existing)
            }
        }
        File(site.user(user), "voice/$id.m4a").apply { parentFile.mkdirs(); writeBytes(audio) }
        val seq = state.path("seq").asLong() + 1
        val note = meta.put("id", id).put("created_at", now()).put("deleted", false).put("seq", seq)
        state.put("seq", seq).notes().set<JsonNode>(id, note)
        site.writeUser(user, "voice.json", state)
        return json(201, note)
    }
    call.match("DELETE", "/api/mobile/voice-notes/([0-9a-f-]{36})")?.let { (id) ->
        val user = call.user ?: return unauthorized
        val meta = call.json()
        val state = site.readUser(user, "voice.json")
        val existing = state.notes().get(id) as? ObjectNode
        if (existing?.path("deleted")?.asBoolean() == true) return json(200, existing)
        if (existing != null && !sameMedia(existing, meta)) return conflict("conflict", existing)
        if (existing == null && (!isUuid(id) || !validVoice(meta))) return error(400, "Некорректная запись")
        val seq = state.path("seq").asLong() + 1
        val note = existing ?: obj().put("id", id).put("media_key", meta.path("media_key").asText())
            .put("position_ms", meta.path("position_ms").asLong()).put("duration_ms", meta.path("duration_ms").asLong())
            .put("size", meta.path("size").asLong()).put("sha256", meta.path("sha256").asText()).put("created_at", now())
        note.put("deleted", true).put("seq", seq)
        state.put("seq", seq).notes().set<JsonNode>(id, note)
        site.writeUser(user, "voice.json", state)
        File(site.user(user), "voice/$id.m4a").delete()
        return json(200, note)
    }
    call.match("GET", "/api/mobile/voice-notes/([0-9a-f-]{36})/audio")?.let { (id) ->
        val user = call.user ?: return unauthorized
        val note = site.readUser(user, "voice.json").notes().get(id)
        val audio = File(site.user(user), "voice/$id.m4a")
        if (note == null || note.path("deleted").asBoolean() || !audio.isFile) return notFound
        return fileReply(audio, "audio/mp4")
    }
    return null
}

private fun validVoice(meta: JsonNode) = mediaKey.matches(meta.path("media_key").asText()) &&
    meta.path("position_ms").asLong(-1) in 0..MAX_POSITION && meta.path("duration_ms").asLong(-1) in 700..300_000 &&
    meta.path("size").asLong(-1) in 16..MAX_AUDIO.toLong() && sha.matches(meta.path("sha256").asText())

private fun sameMedia(note: JsonNode, meta: JsonNode) =
    listOf("media_key", "position_ms", "duration_ms", "size", "sha256").all { note.path(it).asText() == meta.path(it).asText() }
