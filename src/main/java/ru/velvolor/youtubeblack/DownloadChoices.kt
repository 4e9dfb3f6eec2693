package ru.velvolor.youtubeblack

import java.util.Locale
import org.json.JSONObject

/**
 * The catalogue of one video as the options sheet offers it: heights tallest first and one audio
 * choice per track. provider names the extractor that listed it; anonymous means no YouTube
 * session was used.
 */
data class DownloadChoices(
    val title: String,
    val heights: List<Int>,
    val audio: List<AudioChoice>,
    val provider: String = "ytdlp",
    val anonymous: Boolean = provider != "ytdlp",
) {
    companion object {
        /**
         * Reads a yt-dlp info JSON, or the same shape made by newPipeInfo. Formats with DRM and,
         * for YouTube, formats off plain https are left out; legacy formats allow any container.
         */
        fun parse(
            json: JSONObject,
            provider: String = json.optString("provider", "ytdlp"),
            preferences: SealPreferences? = null,
            source: MediaSource = MediaSource.YOUTUBE,
        ): DownloadChoices {
            require(provider in downloadProviders)
            val legacy = preferences?.legacyFormats == true
            val list = json.optJSONArray("formats")
            // A site without a format list gives its single file at the top level.
            val formats = (if (list != null) List(list.length()) { list.getJSONObject(it) } else listOf(json))
                .filter { format ->
                    !format.optBoolean("has_drm") && format.optString("url").isNotBlank() &&
                        (source != MediaSource.YOUTUBE || format.optString("url").startsWith("https://"))
                }
            require(formats.isNotEmpty()) { "Не найдены доступные видеоформаты" }
            fun codec(format: JSONObject, field: String) =
                format.optString(field).let { it.isNotBlank() && it != "none" && it != "null" }
            val heights = formats.filter { format ->
                format.optInt("height") > 0 && (source != MediaSource.YOUTUBE || codec(format, "vcodec")) &&
                    (legacy || source != MediaSource.YOUTUBE || format.optString("ext") in setOf("mp4", "webm"))
            }.map { it.optInt("height") }.distinct().sortedDescending()
            val audio = formats.filter { format ->
                format.optString("vcodec") == "none" && codec(format, "acodec") &&
                    (legacy || format.optString("ext") in setOf("m4a", "webm"))
            }.map { format ->
                val note = format.optString("format_note").lowercase()
                val kind = listOf("original", "descriptive", "dubbed", "secondary").firstOrNull { it in note } ?: "main"
                val language = format.optString("language").takeIf { it.isNotBlank() && it != "null" && it != "und" }.orEmpty()
                val name = language.takeIf { it.isNotEmpty() }?.let {
                    Locale.forLanguageTag(it).getDisplayLanguage(Locale("ru")).replaceFirstChar { c -> c.titlecase(Locale("ru")) }
                }
                val kindLabel = when (kind) {
                    "original" -> "оригинал"
                    "descriptive" -> "с описанием"
                    "dubbed" -> "дубляж"
                    "secondary" -> "дополнительная"
                    else -> null
                }
                AudioChoice(
                    id = format.getString("format_id"),
                    // The key names the track, not the file, so it matches across providers.
                    key = "${language.ifEmpty { "und" }}-$kind",
                    label = listOfNotNull(name, kindLabel).joinToString(", ").ifEmpty { "Основная" },
                    original = kind == "original" || format.optInt("language_preference") >= 10,
                    bitrate = format.optDouble("abr", 0.0).takeUnless { it.isNaN() } ?: 0.0,
                    preference = format.optInt("language_preference"),
                ) to format
            }
                // One choice per track: no DRC first, then m4a, then the highest bitrate.
                .sortedWith(compareBy<Pair<AudioChoice, JSONObject>> { "drc" in it.first.id || "drc" in it.second.optString("format_note").lowercase() }
                    .thenBy { it.second.optString("ext") != "m4a" }
                    .thenByDescending { it.first.bitrate })
                .map { it.first }
                .distinctBy { it.key }
                .sortedWith(compareByDescending<AudioChoice> { it.original }.thenByDescending { it.preference })
            return DownloadChoices(json.optString("title"), heights, audio, provider)
        }
    }
}
