/*
 * Saves and restores one pending voice recording per scope key as a small JSON manifest, and
 * removes old recordings that no manifest points to. The manifest file is named from a SHA-256 hex
 * of the scope key and is written through AtomicFile. load() checks every field and returns null
 * on any failure. pruneOldOrphans() reads every scope's manifest before it deletes anything.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

internal class VoiceCaptureRecovery(context: Context, private val scopeKey: String) {
    private val directory = File(context.noBackupFilesDir, "voice-recordings")
    /**
     * The 64 lowercase hex characters keep any scope key out of the file name and match the
     * manifest pattern that pruneOldOrphans looks for.
     */
    private val digest = MessageDigest.getInstance("SHA-256")
        .digest(scopeKey.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }
    private val manifest = AtomicFile(File(directory, "pending-$digest.json"))

    fun load(): CapturedVoiceFile? = runCatching {
        // The .bak file is checked too because AtomicFile.openRead falls back to it, so null here
        // means neither copy exists.
        if (!manifest.baseFile.exists() && !File("${manifest.baseFile.path}.bak").exists()) return null
        require(manifest.baseFile.length() <= 4096L)
        val json = manifest.openRead().use { JSONObject(it.bufferedReader(Charsets.UTF_8).readText()) }
        require(json.getString("scope") == scopeKey)
        val name = json.getString("file")
        require(name.matches(Regex("voice-[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\.m4a")))
        val file = File(directory, name)
        val duration = json.getLong("duration_ms")
        val position = json.getLong("position_ms")
        // Duration must be 700 to 300,000 ms and position 0 to 604,800,000 ms (seven days), both
        // ranges inclusive.
        require(validVoiceRecordingFile(file) && duration in 700L until 300_001L)
        require(position in 0L until 604_800_001L)
        CapturedVoiceFile(file, position, duration)
    }.getOrNull()

    fun remember(capture: CapturedVoiceFile) {
        // Only files placed directly in the recordings directory are accepted, compared by
        // canonical path.
        require(capture.file.parentFile?.canonicalFile == directory.canonicalFile)
        directory.mkdirs()
        val json = JSONObject()
            .put("scope", scopeKey)
            .put("file", capture.file.name)
            .put("position_ms", capture.positionMs)
            .put("duration_ms", capture.durationMs)
        val output = manifest.startWrite()
        try {
            output.write(json.toString().toByteArray(Charsets.UTF_8))
            manifest.finishWrite(output)
        } catch (e: Exception) {
            // failWrite drops the partial write, so the previous manifest stays readable.
            manifest.failWrite(output)
            throw e
        }
    }

    fun clear(capture: CapturedVoiceFile) {
        manifest.delete()
        capture.file.delete()
    }

    fun pruneOldOrphans() {
        val files = directory.listFiles() ?: return
        val identities = linkedSetOf<String>()
        // Any unreadable pending manifest leaves all recordings untouched.
        files.filter { it.name.matches(Regex("pending-[a-f0-9]{64}\\.json(?:\\.bak)?")) }.forEach { manifest ->
            identities += runCatching {
                require(manifest.length() <= 4096L)
                JSONObject(manifest.readText()).getString("file")
            }.getOrElse { return }
        }
        // The cutoff is 24 hours ago; the range starting at 1 also skips files whose lastModified
        // is 0.
        val cutoff = System.currentTimeMillis() - 24L * 60L * 60L * 1_000L
        files.filter { it.name.matches(Regex("voice-[0-9a-f-]{36}\\.m4a")) }
            .filter { it.name !in identities && it.lastModified() in 1 until cutoff }
            .forEach { it.delete() }
    }
}
