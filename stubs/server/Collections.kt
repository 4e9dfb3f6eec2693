// Stand-in for the app's own backend (not in this repo), for tests and the start command: an
// account's named collections and favourites (the restricted section's and the videos'), with a
// revision that grows with every change, and the Pro entitlement, which is always unpaid here.
package ru.velvolor.youtubeblack.standin

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import java.text.Normalizer
import java.util.UUID

private const val MAX_COLLECTIONS = 100
private const val MAX_ITEMS = 5_000
private const val MAX_FAVORITES = 10_000

private class Kind(val file: String, val key: Regex, val favorites: Boolean)

private val common = "derived:[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}|server:[1-9][0-9]{0,18}"
private val prn = Kind("collections-prn.json",
    Regex("source:(?:audio_)?(?:pornhub|xvideos|xnxx|redtube|youporn|redgifs)_[a-f0-9]{24}|$common"), true)
private val video = Kind("collections-video.json", Regex("source:[A-Za-z0-9_-]{11}|source:vk_[a-f0-9]{24}|$common"), false)

internal fun collectionRoutes(call: Call): Reply? {
    call.match("GET", "/api/mobile/prn/access")?.let {
        call.user ?: return unauthorized
        return json(200, obj().put("allowed", false))
    }
    val match = Regex("/api/mobile/(prn|video)/collections(?:/([^/]+)/(rename|delete|items))?").matchEntire(call.path)
        ?: return null
    val (section, id, action) = match.destructured
    val kind = if (section == "prn") prn else video
    val user = call.user ?: return unauthorized
    val state = call.site.readUser(user, kind.file)
    val collections = state.get("collections") as? ArrayNode ?: state.putArray("collections")
    val favorites = state.get("favorites") as? ArrayNode ?: state.putArray("favorites")
    if (call.method == "GET" && action.isEmpty()) return json(200, snapshot(state))
    if (call.method != "POST") return notFound
    val body = call.json()
    val target = collections.firstOrNull { it.path("id").asText() == id } as? ObjectNode
    val time = now() / 1000
    when (action) {
        "" -> {
            val name = name(body) ?: return error(400, "Название: от 1 до 80 символов без служебных знаков")
            if (collections.size() >= MAX_COLLECTIONS || taken(collections, name, "")) return error(409, "Название занято или достигнут лимит")
            collections.addObject().put("id", UUID.randomUUID().toString()).put("name", name)
                .put("created", time).put("updated", time).putArray("items")
        }
        "rename" -> {
            target ?: return error(404, "Подборка не найдена")
            val name = name(body) ?: return error(400, "Название: от 1 до 80 символов без служебных знаков")
            if (taken(collections, name, id)) return error(409, "Название занято")
            target.put("name", name).put("updated", time)
        }
        "delete" -> {
            target ?: return error(404, "Подборка не найдена")
            collections.remove(collections.indexOf(target))
        }
        "items" -> {
            val items = when {
                id == "favorites" && kind.favorites -> favorites
                else -> target?.get("items") as? ArrayNode ?: return error(404, "Подборка не найдена")
            }
            val add = keys(body.path("add"))
            val remove = keys(body.path("remove"))
            if (add == null || remove == null || add.size + remove.size > 200 || add.intersect(remove).isNotEmpty() ||
                (add + remove).any { !kind.key.matches(it) }
            ) return error(400, "Некорректные элементы")
            val next = (items.map { it.asText() } + add).distinct() - remove
            if (next.size > if (items === favorites) MAX_FAVORITES else MAX_ITEMS) return error(409, "Слишком много элементов")
            items.removeAll()
            next.forEach(items::add)
            target?.put("updated", time)
        }
    }
    state.put("revision", state.path("revision").asLong() + 1)
    call.site.writeUser(user, kind.file, state)
    return json(200, snapshot(state))
}

private fun snapshot(state: ObjectNode): ObjectNode = obj().put("ok", true).put("revision", state.path("revision").asLong())
    .also {
        it.set<JsonNode>("collections", state.get("collections") ?: arr())
        it.set<JsonNode>("favorites", state.get("favorites") ?: arr())
    }

/** The collection name as the app checks it: trimmed, NFC, 1 to 80 code points, no service characters. */
private fun name(body: JsonNode): String? {
    val value = Normalizer.normalize(body.path("name").asText().trim(), Normalizer.Form.NFC)
    val forbidden = setOf(Character.CONTROL, Character.FORMAT, Character.PRIVATE_USE, Character.SURROGATE, Character.UNASSIGNED)
        .map { it.toInt() }
    return value.takeIf {
        it.isNotBlank() && it.codePointCount(0, it.length) <= 80 && it.codePoints().noneMatch { c -> Character.getType(c) in forbidden }
    }
}

private fun taken(collections: ArrayNode, name: String, except: String) = collections.any {
    it.path("id").asText() != except && it.path("name").asText().equals(name, ignoreCase = true)
}

private fun keys(node: JsonNode): Set<String>? = when {
    node.isMissingNode || node.isNull -> emptySet()
    node.isArray && node.all { it.isTextual } -> node.map { it.asText() }.toSet()
    else -> null
}
