// Stand-in for the app's own backend (not in this repo), for tests and the start command: each
// account's server library (listing, media with Range, thumbnails, shares, deletion) and the
// chunked uploads (comment videos and plain videos from the phone) that end in it.
package ru.velvolor.youtubeblack.standin

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.File

private const val CHUNK = 1024 * 1024
private const val MAX_UPLOAD = 8L * 1024 * 1024 * 1024
private const val UPLOADS = "/api/mobile/(?:uploads|derived-uploads)"

internal fun library(site: Site, user: String): ObjectNode = site.readUser(user, "library.json")

internal fun mediaFile(site: Site, user: String, entry: JsonNode) =
    File(site.user(user), "media/" + entry.path("file").asText())

private fun thumbFile(site: Site, user: String, id: String) = File(site.user(user), "media/$id.jpg")

/** Puts a copy of [source] into the account's library under a new id and returns the id. */
internal fun addToLibrary(site: Site, user: String, source: File, entry: ObjectNode, move: Boolean = false): Long {
    val id = next(site.file("counters.json"), "video")
    val extension = entry.path("mime").asText().let { if (it == "video/mp4") "mp4" else source.extension.ifEmpty { "bin" } }
    val media = File(site.user(user), "media/$id.$extension")
    media.parentFile.mkdirs()
    if (!move || !source.renameTo(media)) source.copyTo(media, overwrite = true)
    val sha = sha256(media)
    entry.put("id", id).put("size", media.length()).put("sha256", sha).put("revision", sha.take(16))
        .put("added", now() / 1000).put("file", media.name)
    thumbnail(media, thumbFile(site, user, id.toString()))
    site.writeUser(user, "library.json", library(site, user).set<JsonNode>(id.toString(), entry))
    return id
}

private fun view(site: Site, user: String, entry: JsonNode): ObjectNode = (entry.deepCopy<JsonNode>() as ObjectNode)
    .put("origin", site.origin).put("available", mediaFile(site, user, entry).isFile)
    .also { it.remove("file") }

internal fun libraryRoutes(call: Call): Reply? {
    val site = call.site
    call.match("GET", "/api/mobile/videos")?.let {
        val user = call.user ?: return unauthorized
        val section = call.query["section"]
        if (section != null && section != "prn") return error(400, "Unknown section")
        val limit = call.query["limit"]?.toIntOrNull()?.coerceIn(1, 100) ?: 100
        val before = call.query["before"]?.toLongOrNull() ?: Long.MAX_VALUE
        val matching = library(site, user).elements().asSequence()
            .filter { it.path("restricted_media").asBoolean() == (section == "prn") }
            .filter { it.path("id").asLong() < before }
            .sortedByDescending { it.path("id").asLong() }.toList()
        val page = matching.take(limit)
        val out = obj()
        out.putArray("videos").addAll(page.map { view(site, user, it) })
        if (matching.size > limit) out.put("next_cursor", page.last().path("id").asLong()) else out.putNull("next_cursor")
        return json(200, out)
    }
    call.match("GET", "/api/mobile/(?:library/)?capabilities")?.let {
        call.user ?: return unauthorized
        return json(200, obj().put("derived_video_uploads", true))
    }
    call.match("DELETE", "/api/mobile/videos/([0-9]+)")?.let { (id) ->
        val user = call.user ?: return unauthorized
        val videos = library(site, user)
        val entry = videos.get(id) ?: return error(404, "Видео не найдено")
        mediaFile(site, user, entry).delete()
        thumbFile(site, user, id).delete()
        videos.remove(id)
        site.writeUser(user, "library.json", videos)
        val shares = site.read("shares.json")
        shares.fieldNames().asSequence().toList().filter {
            shares.path(it).path("telegram_id").asText() == user && shares.path(it).path("video").asText() == id
        }.forEach { shares.remove(it) }
        site.write("shares.json", shares)
        return json(200, obj().put("deleted", true).put("video_id", id.toLong()))
    }
    call.match("GET", "/api/mobile/videos/([0-9]+)/thumbnail")?.let { (id) ->
        val user = call.user ?: return unauthorized
        library(site, user).get(id) ?: return error(404, "Видео не найдено")
        val thumb = thumbFile(site, user, id).takeIf { it.isFile } ?: return notFound
        return fileReply(thumb, "image/jpeg")
    }
    call.match("GET", "/api/mobile/videos/([0-9]+)/content")?.let { (id) ->
        val user = call.user ?: return unauthorized
        val entry = library(site, user).get(id) ?: return error(404, "Видео не найдено")
        val media = mediaFile(site, user, entry).takeIf { it.isFile } ?: return error(404, "Видео не найдено")
        val headers = if (call.query["download"] == "1") mapOf("Content-Disposition" to "attachment; filename=\"${media.name}\"") else emptyMap()
        return fileReply(media, entry.path("mime").asText("video/mp4"), headers)
    }
    call.match("POST", "/api/mobile/videos/([0-9]+)/share")?.let { (id) ->
        val user = call.user ?: return unauthorized
        val entry = library(site, user).get(id) ?: return error(404, "Видео не найдено")
        if (entry.path("restricted_media").asBoolean()) return error(403, "Для этого видео ссылка недоступна")
        val shares = site.read("shares.json")
        val token = shares.fieldNames().asSequence().firstOrNull {
            shares.path(it).path("telegram_id").asText() == user && shares.path(it).path("video").asText() == id
        } ?: token(18).also {
            shares.set<JsonNode>(it, obj().put("telegram_id", user).put("video", id).put("created_at", now()))
            site.write("shares.json", shares)
        }
        return json(200, obj().put("url", "${site.origin}/share/$token"))
    }
    call.match("GET", "/share/([A-Za-z0-9_-]+)")?.let { (token) ->
        val share = site.read("shares.json").get(token) ?: return notFound
        val user = share.path("telegram_id").asText()
        val entry = library(site, user).get(share.path("video").asText()) ?: return notFound
        val media = mediaFile(site, user, entry).takeIf { it.isFile } ?: return notFound
        return fileReply(media, entry.path("mime").asText("video/mp4"))
    }
    call.match("POST", UPLOADS)?.let { return begin(call) }
    call.match("PUT", "$UPLOADS/([A-Za-z0-9_-]{32})")?.let { (ticket) -> return chunk(call, ticket) }
    call.match("GET", "$UPLOADS/([A-Za-z0-9_-]{32})")?.let { (ticket) ->
        val user = call.user ?: return unauthorized
        val upload = upload(site, user, ticket) ?: return notFound
        return json(200, status(upload))
    }
    call.match("POST", "$UPLOADS/([A-Za-z0-9_-]{32})/finish")?.let { (ticket) ->
        val user = call.user ?: return unauthorized
        val upload = upload(site, user, ticket) ?: return notFound
        return if (upload.path("complete").asBoolean()) json(200, status(upload))
        else json(409, status(upload).put("error", "Файл получен не полностью"))
    }
    return null
}

private fun uploadFile(site: Site, user: String, ticket: String) = File(site.user(user), "uploads/$ticket.json")
private fun partFile(site: Site, user: String, ticket: String) = File(site.user(user), "uploads/$ticket.part")
private fun upload(site: Site, user: String, ticket: String) =
    uploadFile(site, user, ticket).takeIf { it.isFile }?.let(::readJson)

private fun status(upload: ObjectNode): ObjectNode = obj().put("ticket", upload.path("ticket").asText())
    .put("size", upload.path("size").asLong()).put("received", upload.path("received").asLong())
    .put("chunk_size", CHUNK).put("complete", upload.path("complete").asBoolean())
    .also { if (upload.has("video_id")) it.put("video_id", upload.path("video_id").asLong()) }

private fun JsonNode.long(name: String, range: LongRange): Long? =
    get(name)?.takeIf { it.isIntegralNumber }?.asLong()?.takeIf { it in range }

private fun begin(call: Call): Reply {
    val user = call.user ?: return unauthorized
    val site = call.site
    val body = call.json()
    // A comment video names its export; a plain video from the phone names its local id.
    val derived = body.has("export_id")
    val keyField = if (derived) "export_id" else "local_id"
    val exportId = body.path(keyField).asText()
    val title = body.path("title").asText().trim()
    val size = body.long("size", 1L..MAX_UPLOAD)
    val sha = body.path("sha256").asText()
    val duration = body.long("duration_ms", 1L..604_800_000L)
    val width = body.long("width", 1L..8640L)
    val height = body.long("height", 1L..8640L)
    val timeline = body.path("comment_timeline")
    var end = 0L
    val spans = timeline.isArray && timeline.size() <= 400 && duration != null && timeline.all {
        val start = it.long("start_ms", end..duration)
        val stop = it.long("end_ms", 1L..duration)
        val ok = start != null && stop != null && stop > start && it.path("kind").asText() in setOf("Voice", "Text")
        if (stop != null) end = stop
        ok
    }
    if ((if (derived) !isUuid(exportId) else exportId.isEmpty()) || title.isEmpty() || title.length > 512 ||
        size == null || !Regex("[a-f0-9]{64}").matches(sha) ||
        derived && (duration == null || width == null || height == null || !spans)
    ) return error(400, "Некорректное описание видео")
    // The same export again: done already, or an upload to resume.
    library(site, user).elements().asSequence().firstOrNull { it.path(keyField).asText() == exportId }?.let {
        return if (it.path("sha256").asText() == sha) json(200, obj().put("complete", true)
            .put("video_id", it.path("id").asLong()).put("size", size).put("received", size).put("chunk_size", CHUNK))
        else error(409, "Этот экспорт уже содержит другой файл")
    }
    File(site.user(user), "uploads").listFiles { file -> file.extension == "json" }.orEmpty()
        .map(::readJson).firstOrNull { it.path("request").path(keyField).asText() == exportId }?.let {
            return if (it.path("request").path("sha256").asText() == sha && it.path("size").asLong() == size) json(200, status(it))
            else error(409, "Этот экспорт уже содержит другой файл")
        }
    val ticket = token(24)
    val upload = obj().put("ticket", ticket).put("size", size).put("received", 0L).put("complete", false)
    upload.set<JsonNode>("request", body)
    partFile(site, user, ticket).apply { parentFile.mkdirs(); writeBytes(ByteArray(0)) }
    writeJson(uploadFile(site, user, ticket), upload)
    return json(201, status(upload))
}

private fun chunk(call: Call, ticket: String): Reply {
    val user = call.user ?: return unauthorized
    val site = call.site
    val upload = upload(site, user, ticket) ?: return notFound
    if (upload.path("complete").asBoolean()) return json(200, status(upload))
    val received = upload.path("received").asLong()
    val size = upload.path("size").asLong()
    if (call.query["offset"]?.toLongOrNull() != received) {
        return json(409, status(upload).put("error", "Неверное смещение"))
    }
    if (call.body.size > CHUNK || received + call.body.size > size) return error(413, "Слишком большой фрагмент")
    val part = partFile(site, user, ticket)
    part.appendBytes(call.body)
    upload.put("received", received + call.body.size)
    if (received + call.body.size == size) {
        val request = upload.path("request")
        if (sha256(part) != request.path("sha256").asText()) {
            part.delete()
            uploadFile(site, user, ticket).delete()
            return error(422, "Контрольная сумма не совпала")
        }
        val exportId = request.path("export_id").asText()
        val duration = request.path("duration_ms").asLong()
        val entry = if (!request.has("export_id")) obj().put("title", request.path("title").asText().trim())
            .put("author", request.path("author").asText()).put("link", request.path("link").asText())
            .put("duration", duration / 1000).put("duration_ms", duration).put("mime", "video/mp4")
            .put("media_type", request.path("media_type").asText("video")).put("audio_key", "")
            .put("restricted_media", request.path("restricted_media").asBoolean())
            .put("local_id", request.path("local_id").asText())
        else obj().put("title", request.path("title").asText().trim()).put("author", "")
            .put("link", "urn:youtubeblack:derived:$exportId").put("duration", duration / 1000)
            .put("duration_ms", duration).put("mime", "video/mp4").put("media_type", "video")
            .put("width", request.path("width").asInt()).put("height", request.path("height").asInt())
            .put("audio_key", "").put("contains_comments", true).put("kind", "commented_video")
            .put("restricted_media", request.path("restricted_media").asBoolean())
            .put("collection_key", "derived:$exportId").put("export_id", exportId)
        if (request.has("export_id")) entry.set<JsonNode>("comment_timeline", request.path("comment_timeline"))
        listOf("source_key", "source_url", "media_id", "source_video_id").forEach { name ->
            request.get(name)?.let { entry.set<JsonNode>(name, it) }
        }
        val id = addToLibrary(site, user, part, entry, move = true)
        upload.put("complete", true).put("video_id", id)
    }
    writeJson(uploadFile(site, user, ticket), upload)
    return json(200, status(upload))
}
