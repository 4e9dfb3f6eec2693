// Stand-in for the app's own backend (not in this repo), for tests and the start command.
//
// A small working HTTPS server (JDK com.sun.net.httpserver) that does the real work of the
// /api/mobile/... calls the app makes, keeping its state in JSON and media files under a data
// folder. The Host header picks the server: each name (server.example, id.example, localhost:PORT,
// ...) is its own server with its own accounts and folder. It also answers as the YouTube
// stand-in (www.youtube.com, i.ytimg.com) and serves published app updates (updates.example).
// The Pro entitlement (/api/mobile/prn/access) always answers unpaid.
//
// Tests: StandInServer.start() (once per JVM; later calls get the same server). Alone (README):
//   mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/test-classpath.txt
//   java -cp target/test-classes:$(cat target/test-classpath.txt) \
//     ru.velvolor.youtubeblack.standin.StandInServer target/stand-in-server 443
package ru.velvolor.youtubeblack.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Where the running server is kept. Loaded through the system class loader, so that test classes
 * in other class loaders (Robolectric gives each sandbox its own) find the same server; it holds
 * JDK types only.
 */
object StandInRegistry {
    @JvmField val lock = Object()
    @JvmField var server: HttpsServer? = null
    @JvmField var dataDir: File? = null
}

/** The registry's field [name], from the system class loader that every Robolectric sandbox of the JVM shares. */
private fun field(name: String) = runCatching { Class.forName(StandInRegistry::class.java.name, true, ClassLoader.getSystemClassLoader()) }
    .getOrDefault(StandInRegistry::class.java).getField(name)

object StandInServer {
    /** The Telegram account that the stand-in's bot confirms logins for, unless telegram.json says otherwise. */
    const val TELEGRAM_ID = "700000001"
    const val DEFAULT_DATA = "target/stand-in-server"
    const val KEYSTORE = "target/stand-in-tls/server.p12"
    const val PASSWORD = "standin"

    @JvmStatic
    fun main(args: Array<String>) {
        val handle = start(File(args.getOrElse(0) { DEFAULT_DATA }), args.getOrNull(1)?.toInt() ?: 443, fresh = false)
        println("Stand-in server: https://127.0.0.1:${handle.port} (data ${handle.dataDir}), YouTube ids ${handle.youtubeIds}")
        CountDownLatch(1).await()
    }

    /**
     * Starts the server on [port] (0 picks a free one) with its state under [dataDir], or returns
     * the one already running in this JVM (whatever its folder and port). [fresh] drops the state
     * of an earlier run first (accounts, libraries, notes...; the YouTube clips stay).
     */
    fun start(dataDir: File = File(DEFAULT_DATA), port: Int = 443, fresh: Boolean = true): StandIn {
        val lock = field("lock").get(null)
        synchronized(lock) {
            if (field("server").get(null) == null) {
                val root = dataDir.absoluteFile.apply { mkdirs() }
                if (fresh) {
                    File(root, "hosts").deleteRecursively()
                    File(root, "telegram.json").delete()
                }
                val store = Store(root, lock)
                makeClips(store)
                val https = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
                https.httpsConfigurator = HttpsConfigurator(tls())
                https.createContext("/", Dispatcher(store))
                https.executor = Executors.newCachedThreadPool { Thread(it, "stand-in-https").apply { isDaemon = true } }
                https.start()
                field("server").set(null, https)
                field("dataDir").set(null, root)
            }
            return StandIn(field("dataDir").get(null) as File, field("server").get(null) as HttpsServer, lock)
        }
    }

    private fun tls(): SSLContext {
        val file = File(System.getProperty("youtubeblack.standin.keystore") ?: KEYSTORE)
        check(file.isFile) { "No key store at $file: the build makes it (mvn test-compile)" }
        val keys = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASSWORD.toCharArray()) } }
        val factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD.toCharArray()) }
        return SSLContext.getInstance("TLS").apply { init(factory.keyManagers, null, null) }
    }
}

/** What tests use to drive the stand-in: its folder, ports, YouTube ids, sessions and library. */
class StandIn internal constructor(val dataDir: File, val server: HttpsServer, private val lock: Any) {
    private val store = Store(dataDir, lock)
    val port: Int get() = server.address.port
    /** Stops answering, as a server out of the phone's reach; StandInServer.start(fresh = false) brings it back with its state. */
    fun stop() = synchronized(lock) {
        server.stop(0)
        field("server").set(null, null)
    }

    /** The 11-character ids the YouTube stand-in holds. */
    val youtubeIds: List<String> get() = clipIds
    /** The id of the YouTube playlist that holds every clip that plays without sign-in. */
    val playlistId: String get() = PLAYLIST_ID
    /** The id of the YouTube clip that plays only for a signed-in account. */
    val signInYoutubeId: String get() = signInClipId

    /** Signs a YouTube account in and returns the cookies a browser then keeps for .youtube.com. */
    fun youtubeSignIn(): Map<String, String> = store.locked { youtubeSignIn(store) }

    /** Ends every YouTube account session: their cookies are cleared on the next request. */
    fun youtubeSignOut() = store.locked { youtubeSignOut(store) }

    /** The origin that [host] has as a server, e.g. https://server.example or https://localhost:8443. */
    fun origin(host: String = "server.example") = store.site(host).origin

    /** The folder of one host's state. */
    fun hostDir(host: String = "server.example"): File = store.site(host).dir

    /** Makes the stand-in's bot confirm later logins for this Telegram account. */
    fun confirmLoginsAs(telegramId: String, name: String = "", username: String = "") = store.locked {
        writeJson(File(dataDir, "telegram.json"), obj().put("telegram_id", telegramId).put("name", name).put("username", username))
    }

    /** Opens a session on [host] for a Telegram account (as a finished sign-in does) and returns its token. */
    fun signIn(host: String = "server.example", telegramId: String = StandInServer.TELEGRAM_ID): String = store.locked {
        val site = store.site(host)
        val profile = site.profile(telegramId).takeIf { it.has("telegram_id") }
            ?: telegramAccount(store).put("telegram_id", telegramId)
        site.signIn(profile)
    }

    /**
     * Adds a copy of [file] to an account's library on [host] and returns its video id. Duration
     * and height come from ffprobe; the type from the file's extension.
     */
    fun addVideo(
        file: File,
        title: String,
        host: String = "server.example",
        telegramId: String = StandInServer.TELEGRAM_ID,
        author: String = "",
        link: String = "",
        restricted: Boolean = false,
    ): Long = store.locked {
        val (duration, height) = probe(file)
        val mime = mimeOf(file)
        val entry = obj().put("title", title).put("author", author).put("link", link)
            .put("duration", duration / 1000).put("duration_ms", duration).put("mime", mime)
            .put("media_type", if (mime.startsWith("audio/")) "audio" else "video").put("height", height)
            .put("audio_key", "").put("contains_comments", false).put("kind", "original")
            .put("restricted_media", restricted).put("collection_key", "")
        entry.putArray("comment_timeline")
        addToLibrary(store.site(host), telegramId, file, entry)
    }
}

private class Dispatcher(val store: Store) : HttpHandler {
    override fun handle(exchange: HttpExchange) = exchange.closing {
        val reply = try {
            val body = exchange.requestBody.readNBytes(9 * 1024 * 1024 + 1)
            if (body.size > 9 * 1024 * 1024) error(413, "Слишком большой запрос")
            else {
                val call = Call(exchange, store, body)
                if (!Regex("[a-z0-9.-]+(:[0-9]{1,5})?").matches(call.host)) error(400, "Bad host")
                else store.locked { route(call) }
            }
        } catch (failure: Exception) {
            failure.printStackTrace()
            error(500, failure.toString())
        }
        send(exchange, reply)
    }

    private fun route(call: Call): Reply = when {
        call.host.substringBefore(':') in youtubeHosts -> youtubeRoutes(call)
        call.host.substringBefore(':') in githubHosts -> githubRoutes(call)
        call.path.startsWith("/app-updates/") -> {
            // Published updates: whatever lies in the host's app-updates folder (404 when nothing).
            val name = call.path.removePrefix("/app-updates/")
            val file = call.site.file("app-updates/$name")
            if (call.method == "GET" && Regex("[A-Za-z0-9_.-]+").matches(name) && !name.startsWith(".") && file.isFile) {
                fileReply(file, if (name.endsWith(".json")) JSON else "application/vnd.android.package-archive")
            } else notFound
        }
        else -> auth(call) ?: libraryRoutes(call) ?: noteRoutes(call) ?: collectionRoutes(call)
            ?: p2pRoutes(call) ?: notFound
    }
}

private inline fun <T> HttpExchange.closing(block: (HttpExchange) -> T): T = try { block(this) } finally { close() }
