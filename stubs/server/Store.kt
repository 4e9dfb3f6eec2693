// Stand-in for the app's own backend (not in this repo), for tests and the start command: the
// state on disk. Each host name is its own server with its own folder under the data folder;
// every request reads and writes the JSON files there under one JVM-wide lock.
package ru.velvolor.youtubeblack.standin

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64

internal val mapper = ObjectMapper()
private val random = SecureRandom()

internal fun obj(): ObjectNode = mapper.createObjectNode()
internal fun arr(): ArrayNode = mapper.createArrayNode()

/** Wall-clock milliseconds (java.time: Robolectric does not redirect it to its own clock). */
internal fun now(): Long = Instant.now().toEpochMilli()

internal fun token(bytes: Int = 32): String = ByteArray(bytes).also(random::nextBytes)
    .let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

internal fun digits(count: Int): String = (1..count).joinToString("") { random.nextInt(10).toString() }

/** PKCE S256, as the app's Account.challenge: base64url without padding of SHA-256(verifier). */
internal fun challenge(verifier: String): String = Base64.getUrlEncoder().withoutPadding()
    .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))

internal fun sha256(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
        val buffer = ByteArray(128 * 1024)
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            digest.update(buffer, 0, count)
        }
    }
    return digest.digest().joinToString("") { "%02x".format(it) }
}

internal fun sha256(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

internal fun isUuid(value: String) =
    runCatching { java.util.UUID.fromString(value).toString() == value }.getOrDefault(false)

internal fun readJson(file: File): ObjectNode =
    if (file.isFile) mapper.readTree(file) as ObjectNode else obj()

internal fun writeJson(file: File, node: JsonNode) {
    file.parentFile.mkdirs()
    val temporary = File(file.parentFile, file.name + ".tmp")
    mapper.writeValue(temporary, node)
    Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
}

/** Takes the next number of a counter kept in [file] under [name]. */
internal fun next(file: File, name: String): Long {
    val counters = readJson(file)
    val value = counters.path(name).asLong() + 1
    writeJson(file, counters.put(name, value))
    return value
}

/** One host name: its origin and its folder. */
internal class Site(root: File, val host: String) {
    val dir = File(root, "hosts/" + host.replace(':', '_'))
    val origin = "https://$host"

    fun file(name: String) = File(dir, name)
    fun read(name: String) = readJson(file(name))
    fun write(name: String, node: JsonNode) = writeJson(file(name), node)

    fun user(telegramId: String) = File(dir, "users/$telegramId")
    fun readUser(telegramId: String, name: String) = readJson(File(user(telegramId), name))
    fun writeUser(telegramId: String, name: String, node: JsonNode) = writeJson(File(user(telegramId), name), node)

    /** The telegram_id of a bearer token's session, or null. */
    fun session(token: String?): String? =
        token?.let { read("sessions.json").path(it).path("telegram_id").textValue() }

    /** Opens a session for a Telegram account, keeping its profile, and returns the token. */
    fun signIn(profile: ObjectNode): String {
        val telegramId = profile.path("telegram_id").asText()
        writeUser(telegramId, "profile.json", profile)
        val value = token()
        write("sessions.json", read("sessions.json").set<JsonNode>(value,
            obj().put("telegram_id", telegramId).put("created_at", now())))
        return value
    }

    fun profile(telegramId: String): ObjectNode = readUser(telegramId, "profile.json")
}

/** The data folder and the lock that every request and every handle call holds. */
internal class Store(val root: File, val lock: Any) {
    fun <T> locked(block: () -> T): T = synchronized(lock) { block() }
    fun site(host: String) = Site(root, host)
}
