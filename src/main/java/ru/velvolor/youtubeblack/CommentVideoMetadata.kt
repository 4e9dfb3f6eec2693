/*
 * Converts comment-video marker spans to and from JSON and loads them from a "video.info.json"
 * file beside a local video. The writer stores start, end and kind name for each span. The reader
 * yields an empty list on any failure, and the local loader passes it the file's
 * "comment_timeline" array.
 */
package ru.velvolor.youtubeblack

import java.io.File
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Serializes marker spans to a JSON array. */
@Throws(JSONException::class)
fun commentVideoTimelineJson(spans: List<CommentVideoTimelineSpan>): JSONArray =
    JSONArray().apply {
        spans.forEach { span ->
            put(
                JSONObject()
                    .put("start_ms", span.startMs)
                    .put("end_ms", span.endMs)
                    .put("kind", span.kind.name)
            )
        }
    }

/** Returns an empty list when the metadata is absent or invalid. */
fun commentVideoReadTimeline(value: JSONArray?, durationMs: Long): List<CommentVideoTimelineSpan> = runCatching {
    if (value == null || durationMs <= 0L) return emptyList()
    require(value.length() <= 400)
    val out = ArrayList<CommentVideoTimelineSpan>(value.length())
    var previousEnd = 0L
    for (i in 0 until value.length()) {
        val item = value.getJSONObject(i)
        val start = item.getLong("start_ms")
        val end = item.getLong("end_ms")
        // Spans must be ordered and must not overlap, though they may touch: with a duration of
        // 3000, [0,1000] then [1000,2500] pass, but [500,400] fails and empties the whole result.
        require(start >= previousEnd && end > start && end <= durationMs)
        val kind = CommentVideoMarkerKind.valueOf(item.getString("kind"))
        out.add(CommentVideoTimelineSpan(start, end, kind))
        previousEnd = end
    }
    out
}.getOrDefault(emptyList())

fun commentVideoLocalTimeline(video: LocalVideo): List<CommentVideoTimelineSpan> = runCatching {
    val file = File(video.file.parentFile, "video.info.json")
    // Files over 8 MiB are skipped without being read.
    if (!file.isFile || file.length() > 8L * 1024L * 1024L) return emptyList()
    val root = JSONObject(file.readText())
    // If the file has no "duration_ms", the video's duration times 1000 is used instead.
    commentVideoReadTimeline(root.optJSONArray("comment_timeline"), root.optLong("duration_ms", video.duration * 1_000L))
}.getOrDefault(emptyList())
