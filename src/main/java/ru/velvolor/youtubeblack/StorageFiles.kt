/*
 * Finds, measures and deletes the app's cached preview images, temporary cache folders, stale
 * comment exports and library copies, and checks backup files against a SHA-256 hash. Every lookup
 * goes through safeChildren and safe, so symbolic links and paths outside filesDir or cacheDir are
 * skipped or counted as zero. previews feeds previewBytes and trimPreviews. temporaryRoots and
 * expiredCommentExports feed temporaryBytes and clearTemporary. All deletion goes through
 * deleteTree.
 */
package ru.velvolor.youtubeblack

import java.io.File
import java.io.FileInputStream
import java.nio.file.Files
import java.security.MessageDigest
import java.util.UUID

class StorageFiles(
    private val filesDir: File,
    private val cacheDir: File
) {

    /**
     * Accepts exactly eleven letters, digits, underscores or dashes, followed by .jpg or .txt.
     */
    private val youtubeName = Regex("[A-Za-z0-9_-]{11}\\.(?:jpg|txt)")
    /**
     * Accepts an owner folder named by up to 20 digits, or by "s", 32 lowercase hex digits, "_"
     * and up to 20 digits.
     */
    private val ownerName = Regex("(?:[0-9]{1,20}|s[0-9a-f]{32}_[0-9]{1,20})")
    /**
     * Accepts digits, "_", then 1 to 160 name characters, ending in .jpg.
     */
    private val serverName =
        Regex("[0-9]+_[A-Za-z0-9_-]{1,160}\\.jpg")

    /**
     * Only direct files are returned: files in youtube-previews, and files in
     * server-library/<owner>/previews. Deeper nesting is ignored.
     */
    fun previews(): List<File> {

        val result = mutableListOf<File>()

        result += directFiles(File(filesDir, "youtube-previews"))
            .filter { youtubeName.matches(it.name) }

        val server = File(filesDir, "server-library")

        safeChildren(server)
            .filter { it.isDirectory && ownerName.matches(it.name) }
            .forEach { owner ->

                result += directFiles(File(owner, "previews"))
                    .filter { serverName.matches(it.name) }
            }

        return result
    }

    fun previewBytes(): Long {

        return previews().sumOf { it.length() }
    }

    private fun temporaryRoots(): List<File> {

        return listOf(
            File(cacheDir, "subtitle-work"),
            File(cacheDir, "app-updates")
        )
    }

    // Export directories named by a UUID whose newest entry is at least a day old.
    private fun expiredCommentExports(
        now: Long = System.currentTimeMillis()
    ): List<File> {

        return safeChildren(File(cacheDir, "comment-exports"))
            .filter { directory ->

                if (!directory.isDirectory) {
                    return@filter false
                }

                // The round trip rejects names that fromString parses but does not print back
                // identically, such as uppercase hex.
                val uuid = runCatching {

                    UUID.fromString(directory.name)
                        .toString() == directory.name

                }.getOrDefault(false)

                if (!uuid) {
                    return@filter false
                }

                // Only the directory itself and its direct children are checked. Files deeper down
                // do not keep the export alive.
                val newest = maxOf(
                    directory.lastModified(),
                    safeChildren(directory)
                        .maxOfOrNull { it.lastModified() }
                        ?: 0L
                )

                // 86_400_000 ms is 24 hours. A timestamp of 0 means unknown and never counts as
                // expired.
                newest > 0L &&
                        now - newest >= 86_400_000L
            }
    }

    fun temporaryBytes(): Long {

        // Both temporary roots are counted in full, whatever their age.
        return temporaryRoots()
            .sumOf { bytes(it) } +

                expiredCommentExports()
                    .sumOf { bytes(it) }
    }

    fun trimPreviews(
        limit: Long,
        protected: Set<File> = emptySet()
    ): Long {

        // A negative limit throws IllegalArgumentException.
        require(limit >= 0)

        val files = previews()

        // The total is computed once. Files that fail to delete stay counted, so later files keep
        // being tried.
        var bytes = files.sumOf { it.length() }
        var freed = 0L

        // The paths are absolute and normalized but not canonical, so a protected entry matches
        // only by the same resolved spelling.
        val protectedFiles = protected.map {
            it.absoluteFile.normalize()
        }.toSet()

        // Oldest previews are removed first until the total fits the limit.
        files.sortedBy { it.lastModified() }
            .forEach { file ->

                if (bytes <= limit) {
                    // This skips only the current file. Bytes can only fall, so every later file
                    // is skipped too. Example: limit 100 and sizes 60, 50, 40 (oldest first) give
                    // a total of 150. Deleting 60 leaves 90, so 60 is returned.
                    return@forEach
                }

                if (file.absoluteFile.normalize() in protectedFiles) {
                    return@forEach
                }

                val size = file.length()

                if (file.delete()) {

                    bytes -= size
                    freed += size
                }
            }

        return freed
    }

    fun clearPreviews(
        protected: Set<File> = emptySet()
    ): Long {

        // A limit of 0 deletes every unprotected preview.
        return trimPreviews(0L, protected)
    }

    fun clearTemporary(): Long {

        val before = temporaryBytes()

        temporaryRoots().forEach(::deleteTree)

        expiredCommentExports()
            .forEach(::deleteTree)

        // Freed bytes are the drop in the measured total. Files written meanwhile could make it
        // negative, so it is floored at 0.
        return maxOf(
            before - temporaryBytes(),
            0L
        )
    }

    fun removeLibraryCopy(
        directory: File
    ): Boolean {

        val root = File(filesDir, "library")
            .canonicalFile

        // Throws IllegalArgumentException unless the directory is a non-link, immediate child of
        // files/library.
        require(
            !Files.isSymbolicLink(directory.toPath()) &&
                    directory.canonicalFile.parentFile == root
        )

        deleteTree(directory)

        // This is also true when the directory did not exist beforehand.
        return !directory.exists()
    }

    fun matchesBackup(
        file: File,
        size: Long,
        sha256: String,
        checkpoint: () -> Unit = {}
    ): Boolean {

        // These cheap checks run before any reading. A size mismatch avoids hashing entirely.
        if (
            !safe(file) ||
            !file.isFile ||
            file.length() != size ||
            !sha256.matches(
                Regex("[a-fA-F0-9]{64}")
            )
        ) {
            return false
        }

        val digest = MessageDigest.getInstance(
            "SHA-256"
        )

        val buffer = ByteArray(256 * 1024)

        FileInputStream(file).use { input ->

            while (true) {

                // An exception thrown here aborts hashing, and use still closes the stream.
                checkpoint()

                val count = input.read(buffer)

                if (count < 0) {
                    break
                }

                digest.update(
                    buffer,
                    0,
                    count
                )
            }
        }

        // The hash is printed as lowercase hex and compared ignoring case.
        return digest.digest()
            .joinToString("") {
                "%02x".format(it)
            }
            .equals(
                sha256,
                ignoreCase = true
            )
    }

    /**
     * Sizes are summed recursively. Links and entries outside the roots count as 0.
     */
    fun bytes(root: File): Long {

        if (!safe(root)) {
            return 0L
        }

        if (root.isFile) {
            return root.length()
        }

        return safeChildren(root)
            .sumOf { bytes(it) }
    }

    private fun directFiles(
        root: File
    ): List<File> {

        return safeChildren(root)
            .filter { it.isFile }
    }

    private fun safeChildren(
        root: File
    ): List<File> {

        if (
            !safe(root) ||
            !root.isDirectory
        ) {
            return emptyList()
        }

        // listFiles gives null on error, which becomes an empty list.
        return root.listFiles()
            .orEmpty()
            .filter(::safe)
    }

    // A file is safe when it is no symbolic link and lies inside the app's files or cache directory.
    private fun safe(
        file: File
    ): Boolean {

        return runCatching {

            if (
                Files.isSymbolicLink(
                    file.toPath()
                )
            ) {
                return@runCatching false
            }

            // The canonical path resolves links in parent folders. Path.startsWith compares whole
            // components, so "files2" does not fall under "files".
            val path = file.canonicalFile.toPath()

            listOf(
                filesDir,
                cacheDir
            ).any { root ->

                !Files.isSymbolicLink(
                    root.toPath()
                ) &&

                        path.startsWith(
                            root.canonicalFile.toPath()
                        )
            }

        }.getOrDefault(false)
    }

    /**
     * Children are deleted first, because File.delete fails on non-empty directories. Failures are
     * silently ignored.
     */
    private fun deleteTree(
        root: File
    ) {

        if (!safe(root)) {
            return
        }

        safeChildren(root)
            .forEach(::deleteTree)

        root.delete()
    }
}
