/*
 * Keeps the yt-dlp engine used by YoutubeDL usable and current. On preparation it checks the
 * installed engine against DownloadEngineCompatibility and reinstalls the packaged copy if the
 * check fails; it may also launch a background check for a newer GitHub release. A release is
 * downloaded through readGithub, verified against a SHA-256 digest, written to a temporary file
 * and checked as a ZIP by stageEngine, then renamed over the engine by promoteEngine. While
 * activeExecutions is nonzero, a verified update waits in pendingUpdate until
 * installPendingUpdateLocked can install it. updateRequests makes sure two checkEngineUpdate calls
 * never overlap, and those calls touch the shared state only while holding gate.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import android.util.Log
import com.yausername.ffmpeg.FFmpeg
import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLRequest
import com.yausername.youtubedl_android.YoutubeDLResponse
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import java.util.zip.ZipInputStream
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

object YoutubeDownloadRuntime {
    /**
     * Describes a verified engine waiting in a temporary file to be promoted. The manual flag lets
     * updateAllowed accept the update even when automatic updates are OFF.
     */
    internal data class StagedEngineUpdate(val file: File, val channel: EngineChannel, val tag: String, val name: String, val manual: Boolean)
    /**
     * Only these hosts pass githubUrl, both for the first request and for every redirect hop.
     */
    private val githubHosts = setOf("api.github.com", "github.com", "release-assets.githubusercontent.com", "objects.githubusercontent.com")
    /**
     * While activeExecutions is above zero, ensureCompatibleEngineLocked refuses to replace the
     * engine, and installs from checkEngineUpdate and installPendingUpdateLocked are deferred.
     */
    internal val gate = Mutex(); internal var activeExecutions = 0; internal val processIds = mutableSetOf<String>()
    /**
     * The SupervisorJob keeps one failed background check from cancelling the scope, so later
     * launches from scheduleUpdateLocked still run.
     */
    private val updateScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val updateRequests = Mutex()
    /**
     * bundledCompatibilityChecked makes the packaged-engine check succeed at most once per
     * process. pendingUpdate holds at most one staged engine at a time.
     */
    private var updateJob: Job? = null; private var pendingUpdate: StagedEngineUpdate? = null; private var bundledCompatibilityChecked = false
    /**
     * Both entry points switch to the IO dispatcher because the work behind them does blocking
     * file and network I/O.
     */
    suspend fun prepare(context: Context) = withContext(Dispatchers.IO) { prepareDownload(context) }
    suspend fun updateNow(context: Context): String = withContext(Dispatchers.IO) { runUpdateNow(context) }

    suspend fun execute(
        context: Context,
        request: YoutubeDLRequest,
        processId: String,
        useSession: Boolean = true,
        checkForUpdates: Boolean = true,
        requireSession: Boolean = false,
        callback: ((Float, Long, String) -> Unit)? = null
    ): YoutubeDLResponse = withContext(Dispatchers.IO) {
        // A session cannot be demanded while its use is switched off, so this combination is
        // rejected before any work starts.
        if (requireSession && !useSession) throw IllegalArgumentException()
        executeDownload(processId, useSession, context, requireSession, request, checkForUpdates, callback)
    }

    /**
     * Cancellation is checked between steps, so a cancelled caller stops before the next
     * initialisation. The engine is checked after YoutubeDL.init and before FFmpeg, and an update
     * is scheduled only once both have succeeded.
     */
    internal suspend fun prepareLocked(context: Context, checkForUpdates: Boolean = true) {
        coroutineContext.ensureActive()
        YoutubeDL.getInstance().init(context)
        coroutineContext.ensureActive()
        ensureCompatibleEngineLocked(context)
        FFmpeg.getInstance().init(context)
        coroutineContext.ensureActive()
        if (checkForUpdates) scheduleUpdateLocked(context)
    }

    private fun ensureCompatibleEngineLocked(context: Context) {
        if (bundledCompatibilityChecked) return
        // The engine file must not be swapped while any download is counted as active, so this
        // throws IllegalStateException instead.
        check(activeExecutions == 0) { "Cannot replace an active download engine" }
        val directory = File(File(context.noBackupFilesDir, "youtubedl-android"), "yt-dlp")
        val engine = File(directory, "yt-dlp")
        // If the installed version fails the rule, the yt-dlp raw resource is written over it,
        // after being verified against BUNDLED_SHA256.
        if (!DownloadEngineCompatibility.isCompatible(DownloadEngineCompatibility.readVersion(engine))) {
            val bytes = context.resources.openRawResource(com.yausername.youtubedl_android.R.raw.ytdlp).use { it.readBytes() }
            installEngine(directory, bytes, DownloadEngineCompatibility.BUNDLED_SHA256)
        }
        // The version is read again after any reinstall. If even the packaged copy fails, check
        // throws and the flag stays false, so the next call tries again.
        val version = DownloadEngineCompatibility.readVersion(engine)
        check(DownloadEngineCompatibility.isCompatible(version)) { "Incompatible packaged download engine" }
        // The same value goes into both version keys because no separate display name is known
        // here.
        context.getSharedPreferences("youtubedl-android", Context.MODE_PRIVATE).edit()
            .putString("dlpVersion", version).putString("dlpVersionName", version).apply()
        bundledCompatibilityChecked = true
    }

    /**
     * Returns without launching when the interval is zero, when a check is already running, or
     * when an update for the current channel is already staged.
     */
    private fun scheduleUpdateLocked(context: Context) {
        val settings = SealDownloadSettings.read(context)
        val interval = settings.updateInterval.millis
        if (interval == 0L) return
        val channel = settings.updateChannel
        if (updateJob?.isActive == true) return
        val pending = pendingUpdate
        if (pending?.channel == channel) return
        val preferences = context.getSharedPreferences("youtube_download_runtime", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // A check recorded for another channel counts as no check at all, so switching channel
        // triggers an immediate check. A missing channel key defaults to NIGHTLY.
        val sameChannel = preferences.getString("engine_last_check_channel", EngineChannel.NIGHTLY.name) == channel.name
        val checkedAt = if (sameChannel) preferences.getLong("nightly_last_check", 0L) else 0L
        // After a failed check, retry sooner than the configured interval.
        val backoff = if (preferences.getBoolean("nightly_check_succeeded", false)) interval else 60 * 60L * 1000
        // Example: with a 24-hour interval and a successful check 3 hours ago, 3h is less than
        // 24h, so nothing happens. After a failed check 2 hours ago the backoff is 1 hour, so a
        // new check launches.
        if (checkedAt > 0 && now - checkedAt < backoff) {
            // A timestamp in the future, for example after the clock moved back, is reset to now,
            // so the wait ends at most one backoff from now.
            if (checkedAt > now) preferences.edit().putLong("nightly_last_check", now).apply()
            return
        }
        // The Job is kept so the isActive test above prevents a second launch while this one runs.
        updateJob = updateScope.launch { checkEngineUpdateInBackground(context, channel) }
    }

    /**
     * Works in two phases under gate with the network fetch between them, so gate is not held
     * during the download. Returns a user-facing message or throws.
     */
    internal suspend fun checkEngineUpdate(context: Context, channel: EngineChannel, manual: Boolean): String = updateRequests.withLock {
        val current = gate.withLock {
            if (!updateAllowed(context, channel, manual)) return@withLock "Настройки обновления изменились."
            val existing = pendingUpdate
            if (existing != null && existing.channel == channel) {
                // A manual request marks a staged automatic update as manual, so it still installs
                // if the interval is later turned OFF.
                if (manual && !existing.manual) pendingUpdate = existing.copy(manual = true)
                return@withLock deferredUpdateMessage(existing.tag)
            }
            // A staged update for another channel is deleted. A null result from this block means
            // a fetch is needed.
            existing?.file?.delete(); pendingUpdate = null; null
        }
        if (current != null) return@withLock current
        // The AtomicReference owns the staged file until it is handed to pendingUpdate, so finally
        // can delete it on every other path.
        val result = AtomicReference<StagedEngineUpdate?>()
        try {
            // The whole fetch is limited to 30 seconds. On timeout withTimeoutOrNull yields null,
            // which becomes an IOException and is recorded as a failed check.
            val confirmed = withTimeoutOrNull(30_000) { result.set(fetchEngineUpdate(context, channel, manual)); true }
            if (confirmed != true) throw IOException("Не удалось проверить обновление yt-dlp вовремя.")
            gate.withLock {
                // Settings may have changed during the fetch. In that case result still holds the
                // file, and finally deletes it.
                if (!updateAllowed(context, channel, manual)) return@withLock "Настройки обновления изменились."
                val update = result.get()
                // A null update means the installed version already equals the latest tag. The
                // check is recorded as successful and the current version is reported.
                if (update == null) { recordUpdateCheck(context, channel, success = true); "yt-dlp " + YoutubeDL.getInstance().version(context) }
                else {
                    pendingUpdate = update
                    // Clearing result hands ownership of the file to pendingUpdate, so finally no
                    // longer deletes it.
                    result.set(null)
                    // While downloads are running the update stays pending. Otherwise it is
                    // installed now, and a null result from installation is turned into an
                    // IOException.
                    if (activeExecutions != 0) deferredUpdateMessage(update.tag)
                    else installPendingUpdateLocked(context)
                        ?: throw IOException("Не удалось установить обновление yt-dlp.")
                }
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown ahead of the generic catch so that a cancelled check is not
            // recorded as a failure.
            throw error
        } catch (error: Exception) {
            // Any other failure records a failed check, which shortens the next automatic retry to
            // one hour.
            recordUpdateCheck(context, channel, success = false); throw error
        } finally { result.get()?.file?.delete() }
    }

    private fun deferredUpdateMessage(version: String) = "yt-dlp $version установится после завершения активных загрузок."

    /**
     * Returns null when nothing was installed: downloads are active, nothing is pending, settings
     * no longer allow it, or promotion failed. pendingUpdate is cleared first, so a failing file
     * is never retried.
     */
    internal fun installPendingUpdateLocked(context: Context): String? {
        if (activeExecutions != 0) return null
        val update = pendingUpdate ?: return null
        pendingUpdate = null
        // Example: with a STABLE update staged and the channel since switched to NIGHTLY, the file
        // is discarded.
        if (!updateAllowed(context, update.channel, update.manual)) { update.file.delete(); return null }
        return try {
            // After a successful rename the staged path no longer exists, so the delete in finally
            // has nothing to remove.
            promoteEngine(update.file)
            context.getSharedPreferences("youtubedl-android", Context.MODE_PRIVATE).edit()
                .putString("dlpVersion", update.tag).putString("dlpVersionName", update.name).apply()
            recordUpdateCheck(context, update.channel, success = true)
            "yt-dlp ${update.tag}"
        } catch (error: Exception) {
            // Only the exception class is logged. The failure shortens the next retry interval.
            logUpdateFailure(error); recordUpdateCheck(context, update.channel, success = false); null
        } finally { update.file.delete() }
    }

    private fun updateAllowed(context: Context, channel: EngineChannel, manual: Boolean): Boolean {
        // Example: with the channel unchanged and the interval OFF, a manual check is allowed but
        // an automatic one is not. A changed channel rejects both.
        val settings = SealDownloadSettings.read(context); val ready = settings.updateChannel == channel && (manual || settings.updateInterval != EngineUpdateInterval.OFF)
        return ready
    }

    private fun recordUpdateCheck(context: Context, channel: EngineChannel, success: Boolean) {
        // The nightly_ keys are written for every channel, with the channel name stored beside
        // them.
        context.getSharedPreferences("youtube_download_runtime", Context.MODE_PRIVATE).edit()
            .putLong("nightly_last_check", System.currentTimeMillis()).putString("engine_last_check_channel", channel.name)
            .putBoolean("nightly_check_succeeded", success).apply()
    }

    internal fun logUpdateFailure(error: Exception) {
        Log.w("YoutubeDownloadRuntime", "Engine update unavailable (" + error::class.java.simpleName + "); using installed version")
    }

    internal suspend fun fetchEngineUpdate(context: Context, channel: EngineChannel, manual: Boolean): StagedEngineUpdate? {
        // Each channel maps to its own GitHub repository, whose latest release is queried.
        val repository = when (channel) { EngineChannel.STABLE -> "yt-dlp/yt-dlp"; EngineChannel.NIGHTLY -> "yt-dlp/yt-dlp-nightly-builds" }
        // The API response is capped at 2 MiB.
        val api = readGithub("https://api.github.com/repos/$repository/releases/latest", 2 * 1024 * 1024)
        val release = JSONObject(String(api, Charsets.UTF_8)); val tag = release.getString("tag_name")
        // The tag must start with a digit and be 2 to 81 characters long, using only the allowed
        // set. For example "1a" passes and "v1" fails.
        require(Regex("[0-9][A-Za-z0-9._-]{1,80}").matches(tag)) { "Invalid engine release" }
        // If the latest tag equals the installed version, null is returned and nothing is
        // downloaded.
        if (YoutubeDL.getInstance().version(context) == tag) return null
        val assets = release.getJSONArray("assets")
        fun asset(name: String) = (0 until assets.length()).map(assets::getJSONObject).firstOrNull { it.optString("name") == name }
        fun assetUrl(asset: JSONObject): String {
            val source = asset.getString("browser_download_url"); val uri = githubUrl(source)
            // Asset links must point to github.com under this repository's release download path.
            // Redirects from there may still reach the other allowed hosts.
            require(uri.host == "github.com" && uri.path.startsWith("/$repository/releases/download/")) { "Invalid engine asset source" }
            return source
        }
        val engine = asset("yt-dlp") ?: throw IOException("Engine asset missing")
        // A missing size counts as 0 and passes. The read limit in readGithub still caps the
        // actual download.
        require(engine.optLong("size", 0) <= 32L * 1024 * 1024) { "Engine asset too large" }
        // The release's own "sha256:" digest field is preferred. Otherwise the hash for yt-dlp is
        // taken from a checksum-list asset.
        val checksum = engine.optString("digest").takeIf { Regex("sha256:[0-9a-fA-F]{64}").matches(it) }?.substringAfter(':')
            ?: run {
                val sums = asset("SHA2-256SUMS") ?: asset("SHA256SUMS") ?: throw IOException("Engine checksum missing")
                // Matches a line of 64 hex characters, then spaces or tabs, an optional '*', the
                // name yt-dlp and an optional CR.
                val pattern = Regex("(?m)^([0-9a-fA-F]{64})[ \\t]+\\*?yt-dlp\\r?$")
                val text = readGithub(assetUrl(sums), 256 * 1024).toString(Charsets.UTF_8)
                pattern.find(text)?.groupValues?.get(1) ?: throw IOException("Engine checksum missing")
            }
        // The context is captured so that the non-suspending checkpoint passed to stageEngine can
        // still observe cancellation.
        val bytes = readGithub(assetUrl(engine), 32 * 1024 * 1024); val activeContext = coroutineContext
        val directory = File(File(context.noBackupFilesDir, "youtubedl-android"), "yt-dlp")
        // Temporary files left by earlier interrupted stagings are removed first.
        directory.listFiles { file -> file.name.startsWith("yt-dlp-update-") && file.name.endsWith(".tmp") }?.forEach(File::delete)
        val staged = stageEngine(directory, bytes, checksum) { activeContext.ensureActive() }
        // A downloaded engine that fails the compatibility rule is discarded, even though its
        // checksum matched.
        if (!DownloadEngineCompatibility.isCompatible(DownloadEngineCompatibility.readVersion(staged))) { staged.delete(); throw IOException("Engine release is older than the supported runtime") }
        return StagedEngineUpdate(staged, channel, tag, release.optString("name", tag), manual)
    }

    internal fun installEngine(directory: File, bytes: ByteArray, digest: String, checkpoint: () -> Unit = {}) {
        val staged = stageEngine(directory, bytes, digest, checkpoint)
        // The delete in finally only matters when promotion did not happen, because a successful
        // move leaves nothing at the staged path.
        try { checkpoint(); promoteEngine(staged) } finally { staged.delete() }
    }

    private fun stageEngine(directory: File, bytes: ByteArray, digest: String, checkpoint: () -> Unit): File {
        // Input is capped at 32 MiB, and the digest must be exactly 64 hex characters.
        require(bytes.size <= 32 * 1024 * 1024 && Regex("[0-9a-fA-F]{64}").matches(digest)) { "Invalid engine update" }
        // The "and 255" makes negative bytes format as two hex digits instead of a sign-extended
        // int.
        val actual = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 255) }
        require(actual.equals(digest, ignoreCase = true)) { "Engine checksum mismatch" }
        // The checkpoint runs before any file is created, so cancellation leaves nothing to clean
        // up.
        checkpoint(); val temporary = File.createTempFile("yt-dlp-update-", ".tmp", directory)
        try {
            // Syncing flushes the bytes to storage before the file is parsed and possibly renamed
            // over the engine.
            temporary.outputStream().use { it.write(bytes); it.fd.sync() }
            // ZIP local file header "PK\u0003\u0004"
            fun zipAt(offset: Int) =
                offset + 3 < bytes.size &&
                    bytes[offset] == 0x50.toByte() && bytes[offset + 1] == 0x4b.toByte() &&
                    bytes[offset + 2] == 0x03.toByte() && bytes[offset + 3] == 0x04.toByte()
            // The archive is either a plain ZIP or a ZIP preceded by a single shebang line.
            val prefix = when {
                zipAt(0) -> 0
                // Example: a first line "#!/usr/bin/env python3" puts the newline at index 22, so
                // the ZIP must start at 23 and prefix becomes 23.
                bytes.size >= 2 && bytes[0] == '#'.code.toByte() && bytes[1] == '!'.code.toByte() -> {
                    val lineEnd = bytes.indexOf('\n'.code.toByte())
                    // The newline must fall within the first 513 bytes and not directly after
                    // "#!".
                    require(lineEnd in 2..512 && zipAt(lineEnd + 1)) { "Invalid engine archive" }
                    lineEnd + 1
                }
                else -> throw IllegalArgumentException("Invalid engine archive")
            }
            // Each entry name found is removed from this set. Both names must appear for the
            // archive to pass.
            val required = mutableSetOf("__main__.py", "yt_dlp/version.py")
            var written = 0L; var entries = 0
            temporary.inputStream().use { input ->
                require(input.skip(prefix.toLong()) == prefix.toLong()) { "Invalid engine archive" }
                ZipInputStream(input).use { archive ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val entry = archive.nextEntry ?: break
                        // No more than 10,000 entries are accepted.
                        require(++entries <= 10_000) { "Engine archive has too many entries" }; required.remove(entry.name)
                        // Every entry is read to the end so its decompressed size counts toward a
                        // 128 MiB total across the whole archive.
                        while (true) { val count = archive.read(buffer); if (count < 0) break
                            written += count; require(written <= 128L * 1024 * 1024) { "Engine archive expands too large" }
                        }
                        archive.closeEntry()
                    }
                }
            }
            require(required.isEmpty()) { "Invalid engine archive" }
            return temporary
        } catch (error: Throwable) { temporary.delete(); throw error }
    }

    private fun promoteEngine(staged: File) {
        // The staged file is created in the same directory, so the atomic rename either replaces
        // yt-dlp completely or leaves the old file in place.
        Files.move(
            staged.toPath(), File(staged.parentFile, "yt-dlp").toPath(),
            StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING
        )
    }

    private fun githubUrl(source: String): URL {
        val uri = URL(source)
        require(uri.protocol == "https" && uri.host in githubHosts && uri.port in listOf(-1, 443) && uri.userInfo == null) { "Invalid engine update source" }
        return uri
    }

    /**
     * The body runs synchronously and blocks the calling thread. Cancellation disconnects the
     * current connection, which unblocks any pending read.
     */
    private suspend fun readGithub(source: String, limit: Int): ByteArray = suspendCancellableCoroutine { continuation ->
        val connection = AtomicReference<HttpURLConnection?>(); continuation.invokeOnCancellation { runCatching { connection.getAndSet(null)?.disconnect() } }
        try {
            var uri = githubUrl(source)
            var body: ByteArray? = null
            // Redirects are followed manually so that every hop is checked against the allowed hosts.
            for (attempt in 0 until 6) {
                if (!continuation.isActive) throw CancellationException()
                val current = uri.openConnection() as HttpURLConnection
                current.connectTimeout = 5_000; current.readTimeout = 10_000
                // Automatic redirects are off so that every Location header passes through
                // githubUrl.
                current.instanceFollowRedirects = false; current.setRequestProperty("User-Agent", "YouTubeBlack-Engine-Updater")
                current.setRequestProperty("Accept", if (uri.host == "api.github.com") "application/vnd.github+json" else "application/octet-stream")
                // The connection is published for the cancel handler. The finally block clears it
                // with compareAndSet, so a later connection is never cleared by mistake.
                connection.set(current)
                try {
                    if (!continuation.isActive) throw CancellationException()
                    val code = current.responseCode
                    // A relative Location is resolved against the current URL before it is
                    // checked.
                    if (code in listOf(301, 302, 303, 307, 308)) uri = githubUrl(URL(uri, current.getHeaderField("Location") ?: throw IOException("Update redirect missing")).toString())
                    else { if (code != 200) throw IOException("Engine update HTTP $code")
                        // An unknown length of -1 passes this check. The streaming check below
                        // enforces the limit byte by byte.
                        require(current.contentLengthLong <= limit) { "Engine update response too large" }
                        val output = ByteArrayOutputStream(); current.inputStream.use { input -> val chunk = ByteArray(64 * 1024)
                        while (true) { if (!continuation.isActive) throw CancellationException(); val read = input.read(chunk); if (read < 0) break
                            require(output.size().toLong() + read <= limit) { "Engine update response too large" }; output.write(chunk, 0, read)
                        } }
                        body = output.toByteArray()
                        break
                    }
                } finally { connection.compareAndSet(current, null); current.disconnect() }
            }
            if (body == null) throw IOException("Too many update redirects")
            // Resume happens only if the continuation is still active, because a cancelled one has
            // already completed.
            if (continuation.isActive) continuation.resume(body)
        } catch (error: Exception) {
            // Errors go to the caller only while it is still waiting. After cancellation they are
            // dropped.
            if (continuation.isActive) continuation.resumeWithException(error)
        }
    }
}
