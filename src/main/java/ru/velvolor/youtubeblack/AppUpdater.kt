/*
 * Fetches a JSON update manifest over HTTPS, downloads the APK it names into the cache directory,
 * and checks the file's size, SHA-256 digest and package identity before returning it. The
 * `active` flag lets callers run one update at a time: `begin` must return true before work
 * starts, and `end` must be called afterwards. Every request is made through `open` and runs
 * inside `withAppUpdateConnection`, which passes the live connection to the caller's callback and
 * disconnects it when the work finishes or is cancelled. `check` returns a validated manifest and
 * `download` streams the APK to disk. `verify` hashes a stored APK again later, and both paths end
 * in `verifyArchiveIdentity`.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

object AppUpdater {
    const val MANIFEST_URL = "https://updates.example/app-updates/stable.json"

    val active = MutableStateFlow(false)
    /**
     * Serialises the rename and the cleanup of old APKs when two downloads in this process finish
     * together.
     */
    private val updateDirectoryLock = Any()

    /**
     * Atomic test-and-set: returns false while an update is already marked active, and true after
     * claiming the flag.
     */
    fun begin(): Boolean = synchronized(this) {
        if (active.value) false else { active.value = true; true }
    }

    @Synchronized
    fun end() {
        active.value = false
    }

    fun installed(context: Context): InstalledApp {
        val info = context.packageManager.getPackageInfo(
            context.packageName,
            PackageManager.PackageInfoFlags.of(0)
        )
        // A null versionName becomes an empty string, so `InstalledApp` always receives a non-null
        // name.
        return InstalledApp(info.versionName.orEmpty(), info.longVersionCode, context.packageName)
    }

    /**
     * The URL is passed to `checkedUpdateUrl` before a connection is opened. Redirects are
     * disabled, so a 3xx reply reaches the callers' HTTP_OK checks and fails there instead of
     * being followed.
     */
    private fun open(url: String, timeoutMs: Int = 15_000): HttpsURLConnection {
        checkedUpdateUrl(url)
        return (URL(url).openConnection() as HttpsURLConnection).apply {
            connectTimeout = timeoutMs
            readTimeout = timeoutMs
            instanceFollowRedirects = false
            // Ask for the raw bytes so Content-Length can be compared with the APK size.
            setRequestProperty("Accept-Encoding", "identity")
        }
    }

    /**
     * Runs on the IO dispatcher. The caller's callback receives the connection while the request
     * is in flight and receives null once it is closed.
     */
    suspend fun check(context: Context, timeoutMs: Int = 15_000, connection: (HttpsURLConnection?) -> Unit): AppUpdateManifest = withContext(Dispatchers.IO) {
        val request = open(MANIFEST_URL, timeoutMs)
        withAppUpdateConnection(request, connection) {
            val responseCode = request.responseCode
            if (responseCode != HttpsURLConnection.HTTP_OK) {
                error(if (responseCode == HttpsURLConnection.HTTP_NOT_FOUND)
                    "Обновления ещё не опубликованы"
                else "Сервер обновлений недоступен ($responseCode)")
            }
            // Reads one byte past the 64 KiB limit so an oversized body can be detected. A body of
            // exactly 65536 bytes passes, and a body of 65537 bytes is rejected.
            val body = request.inputStream.use { it.readNBytes(64 * 1024 + 1) }
            if (body.size > 64 * 1024) error("Описание обновления слишком большое")
            // If cancellation disconnected the stream during the blocking read, this throws before
            // the body is parsed.
            currentCoroutineContext().ensureActive()
            val json = JSONObject(String(body, Charsets.UTF_8))
            // Missing required keys make getString/getLong throw JSONException. minSdk defaults to
            // 33 and notes are cut to 4000 characters before `validate` runs.
            AppUpdateManifest(
                packageName = json.getString("packageName"),
                versionCode = json.getLong("versionCode"),
                versionName = json.getString("versionName"),
                url = json.getString("url"),
                sha256 = json.getString("sha256"),
                size = json.getLong("size"),
                minSdk = json.optInt("minSdk", 33),
                notes = json.optString("notes").take(4000),
                signingCertificateSha256 = json.optString("signingCertificateSha256")
            ).validate(context.packageName, Build.VERSION.SDK_INT)
        }
    }

    suspend fun download(
        context: Context,
        manifest: AppUpdateManifest,
        connection: (HttpsURLConnection?) -> Unit,
        progress: (Float) -> Unit
    ): File = withContext(Dispatchers.IO) {
        manifest.validate(context.packageName, Build.VERSION.SDK_INT)
        // Requires 32 MiB of headroom beyond the APK itself. For example, a 50 MiB APK needs 82
        // MiB of usable cache space.
        val workingSpace = 32L * 1024L * 1024L
        if (context.cacheDir.usableSpace < manifest.size + workingSpace) {
            error("Недостаточно места для обновления")
        }
        val directory = File(context.cacheDir, "app-updates").apply { mkdirs() }
        // Files are named by versionCode, so downloads of different versions do not share a file.
        val partial = File(directory, "update-${manifest.versionCode}.apk.part")
        val archive = File(directory, "update-${manifest.versionCode}.apk")
        val request = open(manifest.url)
        var succeeded = false
        try {
            withAppUpdateConnection(request, connection) {
                if (request.responseCode != HttpsURLConnection.HTTP_OK) error("Не удалось скачать обновление (${request.responseCode})")
                val contentLength = request.contentLengthLong
                // When the server sends no length (-1), the length check is skipped and the byte
                // count after the loop does the work instead.
                if (contentLength != -1L && contentLength != manifest.size) error("Размер APK не соответствует описанию")
                val digest = MessageDigest.getInstance("SHA-256")
                var done = 0L
                request.inputStream.use { input -> partial.outputStream().use { output ->
                    val buffer = ByteArray(128 * 1024)
                    while (true) {
                        currentCoroutineContext().ensureActive()
                        val count = input.read(buffer)
                        if (count < 0) break
                        done += count
                        // Aborts as soon as the stream exceeds the declared size rather than after
                        // writing all of it.
                        if (done > manifest.size) error("Файл обновления больше ожидаемого")
                        output.write(buffer, 0, count)
                        digest.update(buffer, 0, count)
                        // Reports the fraction received so far. For example, 64 MiB of a 128 MiB
                        // APK reports 0.5.
                        progress(done.toFloat() / manifest.size)
                    }
                } }
                currentCoroutineContext().ensureActive()
                // A short stream leaves done below manifest.size and is rejected here, even when
                // the content length was unknown.
                if (done != manifest.size ||
                    !digest.digest().hex().equals(manifest.sha256, ignoreCase = true)
                ) error("Не удалось проверить целостность APK")
                // Identity is checked on the .part file, so a wrong APK never takes the final
                // name.
                verifyArchiveIdentity(context, manifest, partial)
                synchronized(updateDirectoryLock) {
                    if (archive.exists() && !archive.delete()) error("Не удалось подготовить обновление")
                    if (!partial.renameTo(archive)) error("Не удалось сохранить обновление")
                    // Remove previously downloaded update APKs.
                    directory.listFiles().orEmpty()
                        .filter { it != archive && it.name.matches(Regex("update-[0-9]+\\.apk")) }
                        .forEach { it.delete() }
                }
                // Set only after the rename succeeded, so the finally block keeps the archive.
                succeeded = true
                archive
            }
        } finally {
            // After a successful rename the .part file no longer exists. On any failure, including
            // cancellation, both files are removed.
            partial.delete()
            if (!succeeded) archive.delete()
        }
    }

    /**
     * Repeats the size and digest checks on an APK downloaded earlier, because the file may have
     * changed since `download` returned it.
     */
    suspend fun verify(context: Context, manifest: AppUpdateManifest, apk: File) = withContext(Dispatchers.IO) {
        manifest.validate(context.packageName, Build.VERSION.SDK_INT)
        if (!apk.isFile || apk.length() != manifest.size) error("Файл обновления недоступен")
        val digest = MessageDigest.getInstance("SHA-256")
        apk.inputStream().use { input ->
            val buffer = ByteArray(128 * 1024)
            while (true) {
                currentCoroutineContext().ensureActive()
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        if (!digest.digest().hex().equals(manifest.sha256, ignoreCase = true)) {
            error("Файл обновления изменился. Скачайте его снова")
        }
        verifyArchiveIdentity(context, manifest, apk)
    }

    internal fun verifyArchiveIdentity(context: Context, manifest: AppUpdateManifest, apk: File) {
        if (!apk.isFile || apk.length() != manifest.size) error("Файл обновления недоступен")
        val flags = PackageManager.PackageInfoFlags.of(
            PackageManager.GET_SIGNING_CERTIFICATES.toLong()
        )
        val current = context.packageManager.getPackageInfo(context.packageName, flags)
        val archive = context.packageManager.getPackageArchiveInfo(apk.absolutePath, flags)
            ?: error("Некорректный APK")
        // If the archive has no applicationInfo, it is reported as debuggable (true).
        verifyUpdateIdentity(
            manifest,
            archive.packageName,
            archive.longVersionCode,
            current.longVersionCode,
            archive.signers(),
            current.signers(),
            archive.applicationInfo?.let { it.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0 } ?: true
        )
    }

    fun manifestSignerMatches(context: Context, manifest: AppUpdateManifest): Boolean {
        // The manifest's certificate must be 64 hex digits. It is lowercased to match `signers`,
        // and the comparison succeeds only when the app has exactly that one signer.
        if (!manifest.signingCertificateSha256.matches(Regex("[a-fA-F0-9]{64}"))) return false
        val current = context.packageManager.getPackageInfo(
            context.packageName,
            PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong())
        ).signers()
        return current == setOf(manifest.signingCertificateSha256.lowercase(Locale.ROOT))
    }

    fun isDebuggable(context: Context): Boolean =
        context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    fun canOffer(context: Context, manifest: AppUpdateManifest): Boolean {
        val info = context.packageManager.getPackageInfo(
            context.packageName,
            PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong())
        )
        return shouldOfferAppUpdate(
            manifest,
            context.packageName,
            info.longVersionCode,
            Build.VERSION.SDK_INT,
            info.signers(),
            isDebuggable(context)
        )
    }

    /**
     * Each signing certificate of the APK's contents is reduced to its SHA-256 in lowercase hex. A
     * missing signingInfo gives an empty set.
     */
    private fun PackageInfo.signers(): Set<String> =
        signingInfo?.apkContentsSigners.orEmpty().map {
            MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).hex()
        }.toSet()

    /**
     * Each byte becomes two lowercase hex digits. For example, 0x0f gives "0f" and -1 gives "ff".
     */
    private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }
}

@OptIn(ExperimentalCoroutinesApi::class)
suspend fun <T> withAppUpdateConnection(
    request: HttpsURLConnection,
    connection: (HttpsURLConnection?) -> Unit,
    block: suspend () -> T
): T = coroutineScope {
    // Starting UNDISPATCHED makes this child reach awaitCancellation before `block` runs. When the
    // scope is cancelled during a blocking read, its finally block disconnects the request and
    // unblocks the read.
    val closer = launch(Dispatchers.IO, CoroutineStart.UNDISPATCHED) {
        try {
            awaitCancellation()
        } finally {
            runCatching { request.disconnect() }
        }
    }
    try {
        // Exposes the request so callers can disconnect it themselves while `block` is running.
        connection(request)
        block()
    } finally {
        // Stops the closer so that coroutineScope can return once `block` has finished normally.
        closer.cancel()
        runCatching { request.disconnect() }
        // Tells the caller that the connection is no longer live.
        connection(null)
    }
}
