/*
 * Holds one private note and its sync bookkeeping, and renders it as JSON in two ways. payload()
 * builds the server body, with version sent as base_version. json() starts from that body, removes
 * base_version, and adds the id, timestamps and local sync flags for storage on the device.
 */
package ru.velvolor.youtubeblack

import org.json.JSONObject

data class PrivateNote(
    val id: String,
    val mediaKey: String,
    val text: String,
    val positionMs: Long?,
    val createdAt: Long,
    val updatedAt: Long,
    val deleted: Boolean = false,
    val version: Long = 0,
    val seq: Long = 0,
    val dirty: Boolean = true,
    val revision: Long = 0,
    val conflictCopy: Boolean = false
) {
    /**
     * Compares only fields a user can see, so two notes that differ only in timestamps, versions
     * or sync flags count as having the same content.
     */
    internal fun sameContent(other: PrivateNote) =
        mediaKey == other.mediaKey &&
            text == other.text &&
            positionMs == other.positionMs &&
            deleted == other.deleted

    fun payload(): JSONObject = JSONObject()
        .put("media_key", mediaKey)
        .put("text", text)
        .put("position_ms", positionMs ?: JSONObject.NULL)
        .put("deleted", deleted)
        .put("base_version", version)

    internal fun json(): JSONObject = payload()
        .apply { remove("base_version") }
        .put("id", id)
        .put("created_at", createdAt)
        .put("updated_at", updatedAt)
        .put("version", version)
        .put("seq", seq)
        .put("dirty", dirty)
        .put("revision", revision)
        .put("conflict_copy", conflictCopy)

    /**
     * Keeps the note text out of logs and debug output.
     */
    override fun toString() =
        "PrivateNote(id=$id, text=<private>, deleted=$deleted, dirty=$dirty)"
}
