/*
 * Keeps WebVTT captions for each key, an original and an optional Russian translation, under
 * filesDir/subtitles/<key>. Two preference flags per key go with them: the plain key says whether
 * subtitles are enabled (default true), and "russian_<key>" says whether the translation is
 * selected. Incoming text is parsed and re-serialized through CaptionParser before an atomic
 * write. Flag changes bump changes, and the configuration methods turn the files and flags into
 * Media3 subtitle configurations. init must run before anything else, because context is set
 * there.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import android.net.Uri
import android.util.AtomicFile
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import java.io.File
import kotlin.collections.listOfNotNull
import kotlinx.coroutines.flow.MutableStateFlow

object SubtitleStore {
    private lateinit var context: Context
    /**
     * A change counter whose value means nothing by itself; each bump lets collectors reload, and
     * save triggers two bumps.
     */
    val changes = MutableStateFlow(0L)

    fun init(value: Context) {
        context = value.applicationContext
        // Clears the scratch folder in the cache, so no work files survive into a new process.
        File(context.cacheDir, "subtitle-work").deleteRecursively()
    }

    private fun directory(key: String): File {
        // Accepts 1 to 160 letters, digits, underscores or hyphens, which keeps the key a single
        // path segment; "abc-1" passes, while "../x" throws IllegalArgumentException.
        require(key.matches(Regex("[A-Za-z0-9_-]{1,160}")))
        return File(context.filesDir, "subtitles/$key").apply { mkdirs() }
    }

    fun file(key: String) = File(directory(key), "captions.vtt")

    fun russianFile(key: String) = File(directory(key), "captions.ru.vtt")

    fun hasRussian(key: String) = russianFile(key).isFile

    fun russianSelected(key: String) = hasRussian(key) &&
        context.getSharedPreferences("subtitle-settings", Context.MODE_PRIVATE)
            .getBoolean("russian_$key", false)

    /**
     * Mutating methods lock the object, so the compare-then-write in saveRussian cannot interleave
     * with a concurrent save of new originals.
     */
    @Synchronized
    fun selectRussian(key: String, selected: Boolean) {
        require(!selected || hasRussian(key))
        context.getSharedPreferences("subtitle-settings", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("russian_$key", selected)
            .apply()
        changes.value = changes.value + 1
    }

    @Synchronized
    fun saveRussian(key: String, content: String, original: String) {
        // The translation is only stored if the source captions did not change in the meantime
        check(file(key).readText() == original) { "Исходные субтитры изменились. Повторите перевод" }
        // The translation goes through the same parse and serialize round trip as the originals.
        write(russianFile(key), CaptionParser.webVtt(CaptionParser.parse(content)))
        selectRussian(key, true)
        enable(key, true)
    }

    private fun write(file: File, content: String) {
        val atomic = AtomicFile(file)
        val output = atomic.startWrite()
        try {
            output.write(content.toByteArray(Charsets.UTF_8))
            // finishWrite replaces the target only after the bytes are written, and failWrite
            // discards the partial copy, so the previous file survives an error.
            atomic.finishWrite(output)
        } catch (exception: Exception) {
            atomic.failWrite(output)
            throw exception
        }
    }

    fun exists(key: String) = file(key).isFile

    fun enabled(key: String) = context.getSharedPreferences("subtitle-settings", Context.MODE_PRIVATE)
        .getBoolean(key, true)

    @Synchronized
    fun enable(key: String, enabled: Boolean) {
        // Called only to validate the key and create its folder before the flag is written.
        directory(key)
        context.getSharedPreferences("subtitle-settings", Context.MODE_PRIVATE)
            .edit()
            .putBoolean(key, enabled)
            .apply()
        changes.value = changes.value + 1
    }

    @Synchronized
    fun save(key: String, content: String) {
        val normalized = CaptionParser.webVtt(CaptionParser.parse(content))
        write(file(key), normalized)
        // New originals make any old translation stale, so it is deleted and its selection
        // cleared.
        russianFile(key).delete()
        selectRussian(key, false)
        enable(key, true)
    }

    fun import(key: String, uri: Uri) {
        // Reads at most 5 MiB plus one byte
        val bytes = context.contentResolver.openInputStream(uri)?.use { input ->
            input.readNBytes(5242881)
        } ?: error("Не удалось открыть файл")
        save(key, CaptionParser.decode(bytes))
    }

    @Synchronized
    fun remove(key: String) {
        // directory() has just created the folder, so false means that deletion failed; the flags
        // are removed only after the files are gone.
        if (!directory(key).deleteRecursively()) error("Не удалось удалить субтитры")
        context.getSharedPreferences("subtitle-settings", Context.MODE_PRIVATE)
            .edit()
            .remove(key)
            .remove("russian_$key")
            .apply()
        changes.value = changes.value + 1
    }

    @Synchronized
    fun selectInPlayer(key: String, russian: Boolean?) {
        require(russian == null || if (russian) hasRussian(key) else exists(key))
        val editor = context.getSharedPreferences("subtitle-settings", Context.MODE_PRIVATE)
            .edit()
            .putBoolean(key, russian != null)
        if (russian != null) {
            editor.putBoolean("russian_$key", russian)
        }
        editor.apply()
        changes.value = changes.value + 1
    }

    /**
     * Gives zero to two entries, the original first, each only if its file exists, with fixed ids
     * that tell the tracks apart.
     */
    fun configurations(key: String): List<MediaItem.SubtitleConfiguration> = listOfNotNull(
        file(key).takeIf(File::isFile)?.let { source ->
            MediaItem.SubtitleConfiguration.Builder(Uri.fromFile(source))
                .setMimeType(MimeTypes.TEXT_VTT)
                .setId("subtitle-original")
                .setLabel("Оригинал")
                .setLanguage("und")
                .build()
        },
        russianFile(key).takeIf(File::isFile)?.let { source ->
            MediaItem.SubtitleConfiguration.Builder(Uri.fromFile(source))
                .setMimeType(MimeTypes.TEXT_VTT)
                .setId("subtitle-russian")
                .setLabel("Русский")
                .setLanguage("ru")
                .build()
        }
    )

    fun configuration(key: String): MediaItem.SubtitleConfiguration? {
        val russian = russianSelected(key)
        // Uses the translation when selected, otherwise the original, and returns null when that
        // file is absent.
        val source = (if (russian) russianFile(key) else file(key)).takeIf(File::isFile) ?: return null
        return MediaItem.SubtitleConfiguration.Builder(Uri.fromFile(source))
            .setMimeType(MimeTypes.TEXT_VTT)
            .setLabel(if (russian) "Русский · автоперевод" else "Субтитры")
            .setLanguage(if (russian) "ru" else "und")
            .setSelectionFlags(if (enabled(key)) C.SELECTION_FLAG_DEFAULT else 0)
            .build()
    }
}
