/*
 * Holds one voice note and turns it into JSON: metadata() writes the media fields only, and json()
 * adds identity and sync-state fields on top.
 */
package ru.velvolor.youtubeblack

import org.json.JSONException
import org.json.JSONObject

data class VoiceNote(
    val id: String,
    val mediaKey: String,
    val positionMs: Long,
    val durationMs: Long,
    val size: Long,
    val sha256: String,
    val createdAt: Long,
    val deleted: Boolean = false,
    val seq: Long = 0,
    val dirty: Boolean = true,
    val revision: Long = 0,
) {
    @Throws(JSONException::class)
    fun metadata(): JSONObject = JSONObject()
        .put("media_key", mediaKey)
        .put("position_ms", positionMs)
        .put("duration_ms", durationMs)
        .put("size", size)
        .put("sha256", sha256)

    @Throws(JSONException::class)
    fun json(): JSONObject = metadata()
        .put("id", id)
        .put("created_at", createdAt)
        .put("deleted", deleted)
        .put("seq", seq)
        .put("dirty", dirty)
        .put("revision", revision)

    /**
     * Compares id and media fields only, so two notes differing just in createdAt, deleted, seq,
     * dirty or revision still count as the same media.
     */
    internal fun sameMedia(other: VoiceNote): Boolean =
        id == other.id && mediaKey == other.mediaKey && positionMs == other.positionMs &&
            durationMs == other.durationMs && size == other.size && sha256 == other.sha256
}
