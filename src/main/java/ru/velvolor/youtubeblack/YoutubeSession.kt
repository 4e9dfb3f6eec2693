/*
 * Keeps one saved YouTube cookie session for download requests: cookies from the WebView store or
 * from a used snapshot file are narrowed to youtube.com, www and m lines and kept as a Netscape
 * cookie file in no-backup storage, with flags and a user agent in shared preferences.
 * attachSnapshot copies them into a temporary cache file for one request and returns a Snapshot
 * holding the revision current then. refreshSnapshot and markExpired act only while that revision
 * is still stored. Every save, clear or toggle writes a new random revision. All state is guarded
 * by one lock, and changes counts each change.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.AtomicFile
import android.webkit.CookieManager
import android.webkit.WebStorage
import com.yausername.youtubedl_android.YoutubeDLRequest
import java.io.File
import java.net.URI
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal object YoutubeSession {
    /**
     * The temporary cookie file given to one request, the revision stored when it was made, and
     * whether the session counted as verified at that moment.
     */
    data class Snapshot(
        val file: File,
        val revision: String,
        val verified: Boolean,
    )

    private fun preferences(context: Context): SharedPreferences = context.getSharedPreferences(
        "youtube-session",
        Context.MODE_PRIVATE,
    )

    private fun cookieFile(context: Context): File = File(
        context.noBackupFilesDir,
        "youtube-session/cookies.txt",
    )

    /**
     * Raised on every state change; save returns the value from before its own increment.
     */
    private val mutableChanges = MutableStateFlow(0L)
    val changes: StateFlow<Long> = mutableChanges.asStateFlow()
    /**
     * synchronized is reentrant, so the methods here call one another while holding this lock.
     */
    private val lock = Any()
    /**
     * Number of clear calls whose browser wipe has not finished; while nonzero,
     * verificationRevision returns null.
     */
    private var pendingBrowserClears = 0

    fun hasSavedCookies(context: Context): Boolean =
        synchronized(lock) {
            // Needs no expired flag, the enabled flag that save sets, and an existing cookie file.
            !isExpired(context) &&
                preferences(context).getBoolean("enabled", false) &&
                cookieFile(context).isFile
        }

    fun useCookies(context: Context): Boolean =
        synchronized(lock) {
            preferences(context).getBoolean("use-cookies", false)
        }

    fun isEnabled(context: Context): Boolean = synchronized(lock) {
        // Requests get cookies only when the user's use-cookies choice is on and a usable session
        // is saved.
        useCookies(context) && hasSavedCookies(context)
    }

    fun setUseCookies(context: Context, enabled: Boolean) = synchronized(lock) {
        val current = useCookies(context)
        // No-op when unchanged or when switching on with no saved cookies; switching off always
        // goes through.
        if (current == enabled || enabled && !hasSavedCookies(context)) return@synchronized
        // The new revision makes earlier snapshots stale; a failed commit throws through check.
        check(
            preferences(context).edit()
                .putBoolean("use-cookies", enabled)
                .putString("revision", UUID.randomUUID().toString())
                .commit(),
        )
        mutableChanges.value += 1
    }

    fun isExpired(context: Context): Boolean =
        synchronized(lock) {
            preferences(context).getBoolean("expired", false)
        }

    internal fun isExpiredFor(context: Context, snapshot: Snapshot): Boolean =
        synchronized(lock) {
            // True only for the session this snapshot came from. markExpired keeps the revision,
            // so after it succeeds this is true for that snapshot until a save or clear writes a
            // new one.
            snapshot.verified &&
                isExpired(context) &&
                preferences(context).getString("revision", "") == snapshot.revision
        }

    internal fun markExpired(context: Context, snapshot: Snapshot): Boolean =
        synchronized(lock) {
            val preferences = preferences(context)
            // Only a verified snapshot of the still-enabled, unchanged session can expire it;
            // false tells the caller nothing changed.
            if (!snapshot.verified ||
                !isEnabled(context) ||
                preferences.getString("revision", "") != snapshot.revision
            ) return@synchronized false
            // With enabled cleared, hasSavedCookies and isEnabled turn false, so attachSnapshot
            // stops adding cookies.
            check(
                preferences.edit()
                    .putBoolean("expired", true)
                    .putBoolean("enabled", false)
                    .putBoolean("verified", false)
                    .commit(),
            )
            mutableChanges.value += 1
            true
        }

    fun isVerified(context: Context): Boolean =
        synchronized(lock) {
            hasSavedCookies(context) && preferences(context).getBoolean("verified", false)
        }

    fun removeStaleSnapshots(context: Context) =
        synchronized(lock) {
            // Deletes every file named like those attachSnapshot creates; a null listing counts as
            // empty.
            context.cacheDir.listFiles()
                .orEmpty()
                .filter { file ->
                    file.isFile &&
                        file.name.startsWith("youtube-session-") &&
                        file.name.endsWith(".txt")
                }.forEach(File::delete)
        }

    fun attach(context: Context, request: YoutubeDLRequest): File? =
        attachSnapshot(context, request)?.file

    /**
     * Returns null, leaving the request untouched, unless cookies are enabled and every URL in the
     * command qualifies.
     */
    internal fun attachSnapshot(context: Context, request: YoutubeDLRequest): Snapshot? =
        synchronized(lock) {
            if (!isEnabled(context)) return@synchronized null
            val command = request.buildCommand()
            val proxy = request.getOption("--proxy")
            // URLs in the command, except the value passed to --proxy
            val requestUrls = command.filterIndexed { index, argument ->
                (argument.startsWith("https://", ignoreCase = true) ||
                    argument.startsWith("http://", ignoreCase = true)) &&
                    !(command.getOrNull(index - 1) == "--proxy" && argument == proxy)
            }
            if (requestUrls.isEmpty() || !requestUrls.all { url ->
                    isAllowedYoutubeSessionUrl(url) && URI(url).host
                        .lowercase(Locale.ROOT)
                        .let { host ->
                            host == "youtube.com" ||
                                host.endsWith(".youtube.com") ||
                                host == "youtu.be"
                        }
                }
            ) return@synchronized null
            // isEnabled above confirmed the cookie file exists; null here means no line for the
            // three hosts.
            val sessionCookies = readScopedCookies(context) ?: return@synchronized null
            // A uniquely named file per call, so parallel requests never share one.
            val sessionFile = File.createTempFile("youtube-session-", ".txt", context.cacheDir)
            try {
                sessionFile.writeText(sessionCookies)
                request.addOption("--cookies", sessionFile.absolutePath)
                preferences(context).getString("user-agent", null)
                    ?.takeIf { value -> value.isNotBlank() }
                    ?.let { value -> request.addOption("--user-agent", value) }
                val preferences = preferences(context)
                // The stored revision lets later calls tell whether the session changed since this
                // attach.
                Snapshot(
                    sessionFile,
                    preferences.getString("revision", "").orEmpty(),
                    isVerified(context) || hasYoutubeAccountCookies(sessionCookies),
                )
            } catch (error: Exception) {
                // On failure the temporary file is deleted before the error propagates.
                sessionFile.delete()
                throw error
            }
        }

    internal fun refreshSnapshot(context: Context, snapshot: Snapshot) =
        synchronized(lock) {
            // Stops if the revision changed, a browser wipe is pending, or cookies are disabled.
            val (savedCookies, userAgent) = readSavedSession(context, snapshot.revision) ?: return@synchronized
            val refreshedCookies = scopedCookieJar(snapshot.file.readText()) ?: return@synchronized
            // Saves only real changes, and for a verified snapshot only cookies accepted by
            // hasYoutubeAccountCookies; save then writes a new revision.
            if (refreshedCookies != savedCookies &&
                (!snapshot.verified || hasYoutubeAccountCookies(refreshedCookies))
            ) {
                save(
                    context = context,
                    cookies = refreshedCookies,
                    userAgent = userAgent,
                    verified = isVerified(context),
                )
            }
        }

    fun clear(context: Context, onCleared: () -> Unit = {}) =
        clear(context, ::clearBrowserSession, onCleared)

    /**
     * The browser wipe is a parameter; the public overload passes clearBrowserSession.
     */
    internal fun clear(
        context: Context,
        clearBrowserSession: ((() -> Unit) -> Unit),
        onCleared: () -> Unit = {},
    ) {
        synchronized(lock) {
            // Removes every flag, the user agent and the use-cookies choice, then stores a fresh
            // revision so all earlier snapshots stop matching.
            check(
                preferences(context).edit()
                    .clear()
                    .putString("revision", UUID.randomUUID().toString())
                    .commit(),
            )
            AtomicFile(cookieFile(context)).delete()
            removeStaleSnapshots(context)
            // Raised inside the lock, so no browser save fits between this clear and the wipe.
            pendingBrowserClears += 1
            mutableChanges.value += 1
        }
        // Runs outside the lock; onCleared follows only once the wipe reports completion and the
        // count has dropped.
        val finish = {
            clearBrowserSession {
                synchronized(lock) { pendingBrowserClears -= 1 }
                onCleared()
            }
        }
        // Browser storage is cleared on the main thread
        if (Looper.myLooper() == Looper.getMainLooper()) finish() else {
            Handler(Looper.getMainLooper()).post(finish)
        }
    }

    private fun clearBrowserSession(onComplete: () -> Unit) {
        val cookieManager = CookieManager.getInstance()
        // onComplete is in finally, so the pending count falls even if flush or deleteAllData
        // throws.
        cookieManager.removeAllCookies {
            try {
                cookieManager.flush()
                WebStorage.getInstance().deleteAllData()
            } finally {
                onComplete()
            }
        }
    }

    internal fun verificationRevision(context: Context): String? =
        synchronized(lock) {
            // Makes saveVerified, saveFromBrowser and readSavedSession refuse until every pending
            // wipe ends.
            if (pendingBrowserClears != 0) return@synchronized null
            preferences(context).getString("revision", "").orEmpty()
        }

    internal fun readSavedSession(context: Context, revision: String): Pair<String, String>? =
        synchronized(lock) {
            // Besides the stale or pending case, null also results when no user agent is stored or
            // no scoped line is left; the file is read only if a user agent exists.
            if (verificationRevision(context) != revision || !isEnabled(context)) {
                return@synchronized null
            }
            val userAgent = preferences(context).getString("user-agent", null)
            val cookies = userAgent?.let { readScopedCookies(context) }
            if (userAgent == null || cookies == null) return@synchronized null
            cookies to userAgent
        }

    private fun readScopedCookies(context: Context): String? =
        AtomicFile(cookieFile(context)).openRead().bufferedReader().use { reader ->
            scopedCookieJar(reader.readText())
        }

    private fun scopedCookieJar(cookies: String): String? {
        val domains = setOf("youtube.com", "www.youtube.com", "m.youtube.com")
        val scopedCookies = cookies.lineSequence()
            .filter { line -> isScopedCookieLine(domains, line) }
            .toList()
        if (scopedCookies.isEmpty()) return null
        return scopedCookies
            .joinToString(prefix = "# Netscape HTTP Cookie File\n", separator = "\n", postfix = "\n")
    }

    private fun isScopedCookieLine(domains: Set<String>, line: String): Boolean {
        val fields = line.removePrefix("#HttpOnly_").split('\t')
        return fields.size == 7 &&
            fields.first().removePrefix(".").lowercase(Locale.ROOT) in domains
    }

    internal fun saveVerified(
        context: Context,
        cookies: String,
        userAgent: String,
        revision: String,
    ): Long =
        synchronized(lock) {
            // Must match the revision taken from verificationRevision before verifying; any save,
            // clear or toggle since, or a pending wipe, makes check throw.
            check(verificationRevision(context) == revision) {
                "Сессия YouTube изменилась. Попробуйте ещё раз."
            }
            save(context, cookies, userAgent, verified = true)
        }

    internal fun saveFromBrowser(context: Context, userAgent: String): Long =
        synchronized(lock) {
            // readBrowserCookies checks for the main thread, so this must run there.
            check(verificationRevision(context) != null) { "Дождитесь удаления cookies." }
            save(context, readBrowserCookies(), userAgent)
        }

    private fun parseCookies(raw: String?): Map<String, String> =
        buildMap {
            for (entry in (raw ?: "").split(';')) {
                val equals = entry.indexOf('=')
                // Example: "a=1; b=; =c; d" gives only a=1: d has no '=', while b and =c fail the
                // blank check; a repeated name keeps its last value.
                if (equals <= 0) continue
                val key = entry.substring(0, equals).trim()
                val value = entry.substring(equals + 1).trim()
                if (key.isBlank() || value.isBlank()) continue
                // Tabs or line breaks would corrupt the tab-separated, line-based cookie file.
                if ((key + value).any { character ->
                        character == '\r' || character == '\n' || character == '\t'
                    }
                ) continue
                put(key, value)
            }
        }

    internal fun readBrowserCookies(): String {
        check(Looper.myLooper() == Looper.getMainLooper())
        val manager = CookieManager.getInstance()
        // getCookie returns a "name=value; name=value" string per URL, or null when it has none.
        return cookieJar(
            manager.getCookie("https://youtube.com/"),
            manager.getCookie("https://www.youtube.com/"),
            manager.getCookie("https://m.youtube.com/"),
        )
    }

    internal fun cookieJar(
        rootCookies: String?,
        wwwCookies: String?,
        mobileCookies: String?,
    ): String {
        val root = parseCookies(rootCookies)
        val www = parseCookies(wwwCookies)
        val mobile = parseCookies(mobileCookies)
        // Netscape fields: domain, subdomain flag, path, secure, expiry 0, name, value.
        fun append(lines: MutableList<String>, domain: String, name: String, value: String, includeSubdomains: Boolean) {
            val cookieDomain = if (includeSubdomains) ".$domain" else domain
            lines += listOf(
                cookieDomain,
                if (includeSubdomains) "TRUE" else "FALSE",
                "/",
                "TRUE",
                "0",
                name,
                value,
            ).joinToString("\t")
        }
        return buildList {
            // Root cookies get a leading dot to cover subdomains, except __Host- names, which must
            // stay host-only.
            root.forEach { (name, value) ->
                append(this, "youtube.com", name, value, !name.startsWith("__Host-"))
            }
            www.filterNot { (name, value) ->
                root[name] == value && !name.startsWith("__Host-")
            }.forEach { (name, value) ->
                append(this, "www.youtube.com", name, value, false)
            }
            mobile.filterNot { (name, value) ->
                root[name] == value && !name.startsWith("__Host-")
            }.forEach { (name, value) ->
                append(this, "m.youtube.com", name, value, false)
            }
        }.also { lines ->
            check(lines.isNotEmpty()) {
                "Сессия пока не создана. Откройте видео в этом окне и попробуйте ещё раз."
            }
        }.joinToString(prefix = "# Netscape HTTP Cookie File\n", separator = "\n", postfix = "\n")
    }

    internal fun save(
        context: Context,
        cookies: String,
        userAgent: String,
        verified: Boolean = false,
    ): Long =
        synchronized(lock) {
            // Input with no line for the three hosts fails with IllegalArgumentException; a
            // verified save also needs hasYoutubeAccountCookies to accept it.
            val sessionCookies = requireNotNull(scopedCookieJar(cookies))
            require(!verified || hasYoutubeAccountCookies(sessionCookies)) {
                "Войдите в аккаунт YouTube."
            }
            val file = cookieFile(context)
            val directory = file.parentFile
            check(directory != null && (directory.isDirectory || directory.mkdirs()))
            val atomicFile = AtomicFile(file)
            // The old file is replaced only by finishWrite; failWrite keeps the previous one.
            val output = atomicFile.startWrite()
            try {
                output.write(sessionCookies.toByteArray())
                atomicFile.finishWrite(output)
            } catch (error: Exception) {
                atomicFile.failWrite(output)
                throw error
            }
            // Sets enabled and clears expired so hasSavedCookies holds; use-cookies stays as it
            // was.
            check(
                preferences(context).edit()
                    .putString("user-agent", userAgent)
                    .putString("revision", UUID.randomUUID().toString())
                    .putBoolean("expired", false)
                    .putBoolean("enabled", true)
                    .putBoolean("verified", verified)
                    .commit(),
            )
            // Returns the change counter as it was before this save
            mutableChanges.value++
        }
}
