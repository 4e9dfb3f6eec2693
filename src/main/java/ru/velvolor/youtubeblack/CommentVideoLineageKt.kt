/*
 * Builds normalized comment video lineage from arguments or JSON and writes it back under the keys
 * the JSON reader uses. Every path goes through the argument builder, which normalizes the link,
 * checks the id and widens the restricted flag.
 */
package ru.velvolor.youtubeblack

import kotlin.ranges.coerceAtLeast

import org.json.JSONObject

internal fun commentVideoLineage(
    isPrn: Boolean,
    sourceUrl: String,
    sourceId: String,
    parentRemoteId: Long = 0L
): CommentVideoLineage {
    val source = DownloadLink.normalize(sourceUrl)
    // A normalized link's storage id wins. Otherwise, a raw id longer than 128 characters, or one
    // holding characters other than letters, digits, _ and -, becomes empty.
    val id = source?.storageId
        ?: sourceId.takeIf { value ->
            value.length <= 128 && value.matches(Regex("[A-Za-z0-9_-]*"))
        }.orEmpty()
    // A link that fails to normalize gives null here, so only a known non-YouTube link counts as
    // restricted.
    val restricted = isPrn ||
        PrnAccess.isRestrictedId(id) ||
        source?.isYoutube == false
    return CommentVideoLineage(
        isPrn = restricted,
        sourceUrl = source?.url.orEmpty(),
        sourceId = id,
        parentRemoteId = parentRemoteId.coerceAtLeast(0L)
    )
}

internal fun commentVideoLineage(
    json: JSONObject
): CommentVideoLineage {
    val prn = json.optBoolean("restricted_media") ||
        PrnAccess.isRestrictedSource(json.optString("source"))
    return commentVideoLineage(
        prn,
        json.optString("source_url").ifBlank {
            json.optString("webpage_url")
        },
        json.optString("source_storage_id").ifBlank {
            json.optString("source_id")
                .ifBlank { json.optString("source_local_id") }
        },
        json.optLong("source_video_id")
    )
}

internal fun JSONObject.putCommentVideoLineage(
    isPrn: Boolean,
    sourceUrl: String,
    sourceId: String,
    parentRemoteId: Long
): JSONObject {
    val lineage = commentVideoLineage(
        isPrn,
        sourceUrl,
        sourceId,
        parentRemoteId
    )
    return put("restricted_media", lineage.isPrn)
        .put("source_url", lineage.sourceUrl)
        .put("source_storage_id", lineage.sourceId)
        .put("source_video_id", lineage.parentRemoteId)
}
