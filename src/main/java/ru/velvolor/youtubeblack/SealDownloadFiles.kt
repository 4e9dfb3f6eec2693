/*
 * Keeps a text download archive of source-and-id lines in an AtomicFile, and copies a finished
 * download with its sidecar files into a user-chosen document tree or into Downloads through
 * MediaStore. Archive reads canonicalize each line and drop blanks and duplicates. Writes validate
 * every line and replace the whole file atomically, so recordArchived is a read-modify-write under
 * the object's monitor. export picks a root, builds optional subfolders and renders a name from
 * the output template and the info JSON. It then copies each file and deletes whatever it created
 * if any step throws.
 */
package ru.velvolor.youtubeblack

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.AtomicFile
import android.webkit.MimeTypeMap
import java.io.File
import java.io.IOException
import org.json.JSONObject

internal object SealDownloadFiles {
    /**
     * Accepts "youtube" plus exactly 11 id characters, or one of six "video" prefixes plus a 1–128
     * character id; video4 and video5 ids must be all digits, the others lowercase letters or
     * digits.
     */
    private val archiveLine = Regex("(?:youtube [A-Za-z0-9_-]{11}|(?:video|video2|video3|video6) [a-z0-9]{1,128}|(?:video4|video5) [0-9]{1,128})")
    /**
     * Group 1 is the field name and group 2 an optional width of up to three digits, as in
     * %(title).50s; the conversion letter may be s, B or d.
     */
    private val outputField = Regex("%\\(([a-z_]+)\\)(?:\\.(\\d{1,3}))?[sBd]")
    private val nameCharacters = Regex("[\\p{Cntrl}/\\\\:*?\"<>|]")
    private val restrictedCharacters = Regex("[^A-Za-z0-9_. -]")

    /**
     * A missing or unreadable archive reads as an empty string; e.g. the text "pornhub ab\n\nvideo
     * ab" reads back as the single line "video ab".
     */
    @Synchronized
    fun readArchive(context: Context): String =
        runCatching { archive(context).readFully().decodeToString() }
            .getOrDefault("")
            .lineSequence()
            .map(::canonicalArchiveLine)
            .filter(String::isNotEmpty)
            .distinct()
            .joinToString("\n")

    @Synchronized
    fun writeArchive(context: Context, text: String) {
        val lines = text.lineSequence().map(::canonicalArchiveLine).filter(String::isNotEmpty).toList()
        // Validation runs after canonicalization, so a legacy "pornhub" line passes as a "video"
        // line; one bad line rejects the whole text and leaves the file untouched.
        require(lines.all { archiveLine.matches(it) }) { "Каждая строка должна содержать источник и идентификатор ролика" }
        val file = archive(context)
        val stream = file.startWrite()
        try {
            stream.write(lines.distinct().joinToString("\n").toByteArray(Charsets.UTF_8))
            file.finishWrite(stream)
        } catch (e: Exception) {
            // Discards the partial new file so the previous archive survives, then rethrows to the
            // caller.
            file.failWrite(stream)
            throw e
        }
    }

    /**
     * Empty text yields no lines, so the archive becomes an empty file.
     */
    fun clearArchive(context: Context) = writeArchive(context, "")

    fun isArchived(context: Context, id: String): Boolean {
        // Throws IllegalArgumentException when DownloadLink cannot parse the storage id.
        val link = requireNotNull(DownloadLink.fromStorageId(id))
        return isArchived(context, link)
    }

    fun isArchived(context: Context, link: DownloadLink): Boolean {
        // Rereads the whole archive on every call; archiveEntry throws if the link is not in
        // normalized form.
        return readArchive(context).lineSequence().any { it == archiveEntry(link) }
    }

    @Synchronized
    fun recordArchived(context: Context, id: String) {
        recordArchived(context, requireNotNull(DownloadLink.fromStorageId(id)))
    }

    @Synchronized
    fun recordArchived(context: Context, link: DownloadLink) {
        // readArchive and writeArchive take the same monitor reentrantly, so no other writer can
        // slip in between. On an empty archive the leading newline becomes a blank line and is
        // dropped, and an existing entry collapses through distinct.
        writeArchive(context, "${readArchive(context)}\n${archiveEntry(link)}")
    }

    private fun archiveEntry(link: DownloadLink): String {
        // Only links equal to their own normalized form may be recorded, so archive ids are always
        // canonical.
        require(DownloadLink.normalize(link.url) == link)
        // The when has no else, so a new MediaSource value must get a prefix here; every prefix
        // matches archiveLine.
        val source = when (link.source) {
            MediaSource.YOUTUBE -> "youtube"
            MediaSource.PORNHUB -> "video"
            MediaSource.XVIDEOS -> "video2"
            MediaSource.XNXX -> "video3"
            MediaSource.REDTUBE -> "video4"
            MediaSource.YOUPORN -> "video5"
            MediaSource.REDGIFS -> "video6"
        }
        return "$source ${link.id}"
    }

    // Lines with the "pornhub" prefix are stored under the "video" prefix.
    internal fun canonicalArchiveLine(line: String): String {
        val value = line.trim()
        // e.g. "  pornhub abc " becomes "video abc"; all other lines are only trimmed.
        return if (value.startsWith("pornhub ")) "video ${value.removePrefix("pornhub ")}" else value
    }

    fun clearTemporary(context: Context): Boolean {
        // transferBusy acts as a lock shared with VideoLibrary; if another operation holds it,
        // nothing is deleted and false is returned.
        if (!VideoLibrary.transferBusy.compareAndSet(false, true)) return false
        return try {
            // Any running or queued download blocks the cleanup; the finally block still releases
            // the flag.
            if (PendingDownloads.entries.value.any { it.busy || it.queued }) return false
            // A missing directory gives null from listFiles and counts as success; all stops at
            // the first entry that fails to delete.
            File(context.filesDir, "youtube-incoming").listFiles()?.all(File::deleteRecursively) ?: true
        } finally {
            VideoLibrary.transferBusy.set(false)
            // The service is kicked after the flag is released, whether or not anything was
            // deleted.
            DownloadService.kick(context)
        }
    }

    fun export(
        context: Context,
        media: File,
        info: JSONObject,
        options: DownloadOptions,
        preferences: SealPreferences,
        link: DownloadLink? = null,
    ) {
        // With a private directory the files stay in app storage and nothing is exported.
        if (preferences.privateDirectory) return
        // A custom command's own folder wins when set; otherwise audio and video have separate
        // roots, and a blank root means MediaStore Downloads.
        val root = when {
            preferences.customCommand && preferences.commandDirectory.isNotBlank() ->
                preferences.commandDirectory
            options.audioOnly -> preferences.audioDirectory
            else -> preferences.videoDirectory
        }
        // Without a link, the JSON's webpage_url is normalized; a null result is grouped as
        // YouTube by websiteName.
        val url = link ?: DownloadLink.normalize(info.optString("webpage_url"))
        val source = websiteName(url)
        val playlist = options.playlistTitle
        val subfolders = buildList {
            if (preferences.byWebsite) add(source)
            if (preferences.byPlaylist && !playlist.isNullOrBlank()) add(fileName(playlist, preferences.restrictFilenames))
        }
        val targetName = renderName(preferences, info, playlist, media.extension, source)
        // Subtitles are copied only when they would not live solely inside the media: audio-only
        // downloads, no embedding, or keeping them after embedding.
        val includeSubtitleSidecars =
            preferences.saveSubtitles &&
                (options.audioOnly || !preferences.embedSubtitles || preferences.keepSubtitles)
        val sidecarNames = media.parentFile?.listFiles().orEmpty()
            .filter { file ->
                file.isFile && (
                    (preferences.saveThumbnail && file.name == "thumbnail.jpg") ||
                        (
                            includeSubtitleSidecars &&
                                file.name.startsWith("video.") &&
                                file.extension in setOf("srt", "vtt", "ass", "lrc", "ttml", "srv1", "srv2", "srv3", "json3")
                            )
                    )
            }
            .map { file ->
                val suffix = if (file.name == "thumbnail.jpg") ".jpg" else file.name.removePrefix("video")
                // e.g. target "Clip.mp4": "video.en.vtt" becomes "Clip.en.vtt" and thumbnail.jpg
                // becomes "Clip.jpg".
                file to targetName.removeSuffix(".${media.extension}") + suffix
            }
        val files = listOf(media to targetName) + sidecarNames

        val resolver = context.contentResolver
        val created = mutableListOf<Uri>()
        try {
            val tree = if (root.isNotBlank()) Uri.parse(root) else null
            // A chosen folder is a document tree; without one the files go to Downloads through MediaStore.
            val parent = if (tree != null) {
                // A stored root that is not a content tree URI aborts the export with a message
                // asking for the folder again.
                require(tree.scheme == "content" && DocumentsContract.isTreeUri(tree)) { "Выберите папку загрузки ещё раз" }
                var directory = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
                // Each subfolder nests inside the previous one and is reused when it already
                // exists.
                subfolders.forEach { folder ->
                    directory = ensureDirectory(context, tree, directory, folder)
                }
                directory
            } else {
                null
            }
            files.forEach { (file, name) ->
                val mime = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(file.extension)
                    ?: if (file == media) (if (options.audioOnly) "audio/" else "video/") + file.extension else "application/octet-stream"
                val target = if (parent != null) {
                    DocumentsContract.createDocument(resolver, parent, mime, name)
                } else {
                    val values = ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                        put(MediaStore.MediaColumns.MIME_TYPE, mime)
                        put(
                            MediaStore.MediaColumns.RELATIVE_PATH,
                            (listOf(Environment.DIRECTORY_DOWNLOADS, "YouTube Black") + subfolders).joinToString("/"),
                        )
                        // The pending flag hides the entry from other apps until every file has
                        // been copied.
                        put(MediaStore.MediaColumns.IS_PENDING, 1)
                    }
                    resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                }
                if (target == null) throw IOException("Не удалось создать файл в папке загрузки")
                // The URI is recorded before copying so a failed copy is still removed by the
                // catch block.
                created += target
                resolver.openOutputStream(target)?.use { stream ->
                    file.inputStream().use { it.copyTo(stream) }
                } ?: throw IOException("Не удалось открыть файл")
            }
            // Document-tree files have no pending flag, so only MediaStore entries are published
            // here.
            if (parent == null) {
                created.forEach { uri ->
                    resolver.update(
                        uri,
                        ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) },
                        null,
                        null,
                    )
                }
            }
        } catch (e: Exception) {
            // Picks the delete call by the same blank-root test that chose the target; delete
            // failures are swallowed so the original exception is rethrown.
            created.forEach { uri -> runCatching { if (root.isBlank()) resolver.delete(uri, null, null) else DocumentsContract.deleteDocument(resolver, uri) } }
            throw e
        }
    }

    /**
     * Each call wraps the same path, so serialization comes from the object's monitor, not from
     * this instance.
     */
    private fun archive(context: Context) = AtomicFile(File(context.filesDir, "youtube-download-archive.txt"))

    /**
     * Every non-YouTube link shares one generic folder name.
     */
    private fun websiteName(link: DownloadLink?) = if (link == null || link.isYoutube) "YouTube" else "Сайт"

    // Expands %(field)s placeholders of the output template, optionally cut to the given width.
    private fun renderName(
        preferences: SealPreferences,
        info: JSONObject,
        playlist: String?,
        ext: String,
        source: String,
    ): String {
        // channel reuses uploader; missing keys give "" from optString and a null playlist turns
        // empty below, both rendered as "NA".
        val values = mapOf(
            "title" to info.optString("title"),
            "id" to info.optString("id"),
            "uploader" to info.optString("uploader"),
            "channel" to info.optString("uploader"),
            "upload_date" to info.optString("upload_date"),
            "duration" to info.optString("duration"),
            "playlist" to playlist,
            "extractor" to source,
            "ext" to ext,
        )
        val expanded = outputField.replace(preferences.outputTemplate) { match ->
            val value = values[match.groupValues[1]].orEmpty().ifBlank { "NA" }
            // e.g. title "Hello world" with %(title).5s renders "Hello".
            match.groupValues[2].toIntOrNull()?.let(value::take) ?: value
        }
        // The extension is stripped, the rest sanitized, then the extension re-added: title "a/b"
        // with "%(title)s.%(ext)s" gives "a_b.mp4", and a template without ext still ends in
        // ".mp4".
        return fileName(expanded.removeSuffix(".$ext"), preferences.restrictFilenames) + ".$ext"
    }

    private fun fileName(raw: String, restricted: Boolean): String {
        var name = raw.replace(nameCharacters, "_")
        if (restricted) {
            // In restricted mode spaces also become underscores.
            name = name.replace(restrictedCharacters, "_").replace(' ', '_')
        }
        // Keep at most 180 UTF-8 bytes without splitting a code point.
        val tooLong = buildString {
            var length = 0
            for (codePoint in name.codePoints()) {
                val value = String(Character.toChars(codePoint))
                length += value.toByteArray(Charsets.UTF_8).size
                // e.g. 90 two-byte Cyrillic letters fill exactly 180 bytes; a 91st ends the loop.
                // The extension added by renderName is not counted.
                if (length > 180) break
                append(value)
            }
        }.trim(' ', '.')
        // If sanitizing and trimming leave nothing, a fixed fallback name is used.
        return tooLong.ifEmpty { "Видео" }
    }

    private fun ensureDirectory(context: Context, tree: Uri, parent: Uri, name: String): Uri {
        val resolver = context.contentResolver
        resolver.query(
            DocumentsContract.buildChildDocumentsUriUsingTree(tree, DocumentsContract.getDocumentId(parent)),
            arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE),
            null,
            null,
            null,
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // Only a directory with the exact display name counts; a plain file of that name
                // is ignored and a new folder is created.
                if (cursor.getString(1) == name && cursor.getString(2) == DocumentsContract.Document.MIME_TYPE_DIR) {
                    return DocumentsContract.buildDocumentUriUsingTree(tree, cursor.getString(0))
                }
            }
        }
        // A null result from the provider becomes an IOException naming the folder.
        return DocumentsContract.createDocument(
            resolver,
            parent,
            DocumentsContract.Document.MIME_TYPE_DIR,
            name,
        ) ?: throw IOException("Не удалось создать папку $name")
    }
}
