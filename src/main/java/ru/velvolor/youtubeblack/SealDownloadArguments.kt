/*
 * Turns saved preferences, per-download options and an optional user command template into yt-dlp
 * options on a YoutubeDLRequest. parseSealCommand tokenizes the template and checks it against two
 * allowlists, producing a flag-to-value map. applySealDownload reads that map first and falls back
 * to preferences, calling applySealNetwork, sealSelector and sealFormatSort along the way. When
 * the provider is "newpipe", the network, fragment, SponsorBlock, sort, thumbnail and subtitle
 * options are skipped. downloadFingerprint runs the same builder on an empty request and hashes
 * the resulting command, so settings that produce identical arguments get the same fingerprint.
 */
package ru.velvolor.youtubeblack

import android.util.Base64
import com.yausername.youtubedl_android.YoutubeDLRequest
import java.net.URI
import java.security.MessageDigest
import kotlin.ranges.coerceIn

/**
 * Template flags that take the next token as their value; parseSealCommand rejects any flag
 * outside this set and switchCommands.
 */
private val valuedCommands = setOf(
    "-f",
    "-S",
    "--remux-video",
    "--audio-format",
    "--audio-quality",
    "--sponsorblock-remove"
)

/**
 * Template flags without a value; they map to an empty string, so callers test them with
 * containsKey.
 */
private val switchCommands = setOf(
    "--no-mtime",
    "--embed-metadata",
    "--no-embed-metadata",
    "--embed-thumbnail",
    "--no-embed-thumbnail",
)

fun YoutubeDLRequest.applySourceHeaders(
    link: DownloadLink
) {
    if (link.source == MediaSource.REDTUBE) {
        addOption("--referer", link.url)
    }
}

fun YoutubeDLRequest.applySealNetwork(
    preferences: SealPreferences
) {
    // A blank proxy means no proxy, but a non-blank one that fails isSealProxy throws
    // IllegalArgumentException instead of being ignored.
    preferences.proxy.takeIf(String::isNotBlank)?.let { proxy ->
        require(isSealProxy(proxy)) {
            "Укажите адрес прокси в настройках сети"
        }
        addOption("--proxy", proxy)
    }
    if (preferences.ipv4) addOption("--force-ipv4")
}

fun isSealProxy(value: String) = runCatching {
    val uri = URI(value)
    uri.scheme in setOf("http", "https", "socks4", "socks4a", "socks5", "socks5h") &&
        uri.host != null &&
        uri.port in 1..65535 &&
        uri.rawPath.isNullOrEmpty() &&
        uri.rawQuery == null &&
        uri.rawFragment == null
}.getOrDefault(false)

fun YoutubeDLRequest.applySealDownload(
    preferences: SealPreferences,
    options: DownloadOptions,
    isYoutube: Boolean = true,
    source: MediaSource? = null
) {
    // Template values count only when customCommand is on, and a malformed template throws out of
    // this call.
    val templated = if (preferences.customCommand) {
        parseSealCommand(preferences.commandTemplate)
    } else {
        emptyMap()
    }
    val audio = options.audioOnly
    val peer = options.provider == "newpipe"

    if (!peer) {
        applySealNetwork(preferences)
        addOption("--concurrent-fragments", preferences.fragments)
        if (preferences.aria2) {
            addOption("--downloader", "libaria2c.so")
            addOption(
                "--downloader-args",
                "aria2c:--summary-interval=1" + if (preferences.rateLimit > 0) {
                    " --max-overall-download-limit=${preferences.rateLimit}K"
                } else {
                    ""
                }
            )
        }
        // The template value wins over preferences, and a blank category list becomes "default".
        val remove = templated["--sponsorblock-remove"]
            ?: preferences.sponsorCategories.ifBlank { "default" }
        if (isYoutube &&
            (preferences.sponsorBlock || templated.containsKey("--sponsorblock-remove"))
        ) {
            addOption("--sponsorblock-remove", remove)
        }
    }

    // The limit is given in K units, for example 500 becomes "500K". It is added even for newpipe
    // downloads.
    if (preferences.rateLimit > 0) addOption("--limit-rate", "${preferences.rateLimit}K")

    // A template -f is ignored for newpipe downloads, so their selector always comes from
    // sealSelector.
    addOption(
        "-f",
        templated["-f"]?.takeIf { !peer }
            ?: sealSelector(options, preferences, source)
    )

    // The order is template, then convertAudio's codec, then m4a for newpipe; null keeps yt-dlp's
    // default extraction format and also skips --audio-quality.
    val audioFormat = templated["--audio-format"]
        ?: when {
            preferences.convertAudio -> preferences.audioCodec
            peer -> "m4a"
            else -> null
        }

    if (audio) {
        addOption("--extract-audio")
        audioFormat?.let { format ->
            addOption("--audio-format", format)
            // The preference is clamped, so 12 becomes "10".
            addOption(
                "--audio-quality",
                templated["--audio-quality"]
                    ?: preferences.audioQuality.coerceIn(0, 10).toString()
            )
        }
    } else if (source == MediaSource.REDGIFS) {
        addOption("--merge-output-format", "mp4")
        addOption("--recode-video", "mp4")
        // Forces an H.264/yuv420p/AAC re-encode, and the pad filter rounds odd sizes up to even,
        // for example 641x481 becomes 642x482.
        addOption(
            "--postprocessor-args",
            "VideoConvertor+ffmpeg_o:-c:v libx264 -pix_fmt yuv420p -c:a aac " +
                "-movflags +faststart -vf pad=ceil(iw/2)*2:ceil(ih/2)*2"
        )
    } else {
        // Embedded subtitles force mkv just as remuxMkv does; otherwise mp4 is used unless the
        // template names a container.
        val remux = templated["--remux-video"]
            ?: if (
                preferences.remuxMkv ||
                preferences.saveSubtitles && preferences.embedSubtitles
            ) {
                "mkv"
            } else {
                "mp4"
            }
        addOption("--merge-output-format", remux)
        addOption("--remux-video", remux)
    }

    if (!peer) {
        // The order is template -S, then preferences.formatSort, then a generated sort; an empty
        // generated sort adds no -S.
        val sort = templated["-S"]
            ?: preferences.formatSort.ifBlank { sealFormatSort(preferences, options) }
        if (sort.isNotBlank()) addOption("-S", sort)
    }

    // --no-embed-metadata in the template overrides both the preference and --embed-metadata.
    val metadata = (preferences.embedMetadata || templated.containsKey("--embed-metadata")) &&
        !templated.containsKey("--no-embed-metadata")
    if (metadata) {
        addOption("--embed-metadata")
        addOption("--no-embed-info-json")
    }

    // Audio downloads with metadata embed the thumbnail automatically; the template can force or
    // suppress this.
    val thumbnail = (audio && metadata || templated.containsKey("--embed-thumbnail")) &&
        !templated.containsKey("--no-embed-thumbnail")
    if (!peer && (preferences.saveThumbnail || thumbnail)) {
        if (preferences.saveThumbnail) addOption("--write-thumbnail")
        if (thumbnail) addOption("--embed-thumbnail")
        addOption("--convert-thumbnails", "jpg")
        if (thumbnail && audio && preferences.cropArtwork) {
            // Crops to a centered square, so 1280x720 becomes 720x720.
            addOption(
                "--postprocessor-args",
                "ThumbnailsConvertor+ffmpeg_o:-vf crop='min(iw,ih)':'min(iw,ih)'"
            )
        }
    }

    if (!peer && preferences.saveSubtitles) {
        // Subtitles are never embedded into audio-only files; they are written as files instead.
        val embed = preferences.embedSubtitles && !audio
        if (!embed || preferences.keepSubtitles) addOption("--write-subs")
        if (embed) addOption("--embed-subs")
        if (preferences.autoSubtitles) {
            addOption("--write-auto-subs")
            // Translated auto-subtitles are skipped on YouTube unless translatedSubtitles is on.
            if (isYoutube && !preferences.translatedSubtitles) {
                addOption("--extractor-args", "youtube:skip=translated_subs")
            }
        }
        if (preferences.subtitleLanguages.isNotBlank()) {
            addOption("--sub-langs", preferences.subtitleLanguages)
        }
        if (preferences.subtitleFormat.isNotBlank()) {
            addOption("--convert-subs", preferences.subtitleFormat)
        }
    }
}

/**
 * Defers to options.selector() when a specific audio id is set or the provider is newpipe, and
 * uses "ba/b" for audio-only. Otherwise any listed setting switches to separate streams, for
 * example height 720 gives "bv[height<=720]+ba/b[height<=720]".
 */
private fun sealSelector(
    options: DownloadOptions,
    preferences: SealPreferences,
    source: MediaSource?
): String {
    if (options.audioId.isNotBlank() || options.provider == "newpipe") {
        return options.selector()
    }
    if (options.audioOnly) return "ba/b"

    val height = if (options.height > 0) "[height<=${options.height}]" else ""
    return if (
        source == MediaSource.REDGIFS ||
        preferences.remuxMkv ||
        preferences.saveSubtitles && preferences.embedSubtitles ||
        preferences.formatSort.isNotBlank() ||
        preferences.audioFormat.isNotBlank() ||
        preferences.audioBitrate != 0
    ) {
        "bv$height+ba/b$height"
    } else {
        options.selector()
    }
}

/**
 * Joins the enabled parts with commas. For example, legacyFormats on, resolution -1 on a
 * non-strict video, "opus" and bitrate 128 give "proto,vcodec:h264,ext,+res,acodec:opus,abr~128".
 * The video parts are omitted for audio-only.
 */
private fun sealFormatSort(
    preferences: SealPreferences,
    options: DownloadOptions
): String {
    val sort = mutableListOf<String>()
    if (!options.audioOnly) {
        if (preferences.legacyFormats) sort += "proto,vcodec:h264,ext"
        if (preferences.resolution == -1 && !options.strict) sort += "+res"
    }
    when (preferences.audioFormat) {
        "opus" -> sort += "acodec:opus"
        "m4a" -> sort += "acodec:aac"
    }
    if (preferences.audioBitrate == -1) sort += "+abr"
    if (preferences.audioBitrate > 0) sort += "abr~${preferences.audioBitrate}"
    return sort.joinToString(",")
}

fun parseSealCommand(template: String): Map<String, String> {
    require(template.length <= 4096) { "Слишком длинная команда" }
    // Split on whitespace, keeping text inside single or double quotes together.
    val tokens = mutableListOf<String>()
    val token = StringBuilder()
    var quote: Char? = null
    for (char in template) {
        when {
            // Only the same quote character closes a quote, so the other kind passes through
            // literally. Quote marks are dropped, and an empty "" yields no token.
            quote == char -> quote = null
            quote != null -> token.append(char)
            char == '"' || char == '\'' -> quote = char
            char.isWhitespace() -> {
                if (token.isNotEmpty()) {
                    tokens += token.toString()
                    token.clear()
                }
            }
            else -> token.append(char)
        }
    }
    require(quote == null) { "Закройте кавычки в команде" }
    if (token.isNotEmpty()) tokens += token.toString()

    val result = linkedMapOf<String, String>()
    var index = 0
    // Second pass: every token must be an allowed flag, so stray positional words are rejected.
    while (index < tokens.size) {
        val key = tokens[index]
        require(key in valuedCommands || key in switchCommands) {
            "Недопустимый параметр шаблона"
        }
        index++
        val value = if (key in valuedCommands) {
            // A value starting with "--" is rejected, so "-f --no-mtime" fails, while a value with
            // a single leading "-" is accepted.
            require(index < tokens.size && tokens[index].isNotBlank() && !tokens[index].startsWith("--")) {
                "Укажите значение для $key"
            }
            tokens[index++]
        } else {
            ""
        }
        when (key) {
            "--remux-video" -> require(value in setOf("mp4", "mkv", "webm")) {
                "Доступны MP4, MKV и WebM"
            }
            "--audio-format" -> require(value in setOf("m4a", "mp3", "opus", "flac", "wav", "vorbis")) {
                "Неподдерживаемый формат аудио"
            }
            "--audio-quality" -> require(
                value.toIntOrNull()?.let { it in 0..10 } == true ||
                    Regex("[1-9][0-9]{1,2}K").matches(value)
            ) {
                "Неподдерживаемое качество аудио"
            }
        }
        // A repeated flag overwrites the earlier value but keeps its first position in the linked
        // map.
        result[key] = value
    }
    return result
}

fun SealPreferences.downloadFingerprint(
    options: DownloadOptions,
    source: MediaSource? = null
): String {
    // isYoutube stays at its default of true here. Arguments are joined with NUL, so different
    // splits of the same text hash differently; the SHA-256 digest is Base64-encoded without line
    // breaks.
    val request = YoutubeDLRequest(emptyList())
    request.applySealDownload(this, options, source = source)
    val digest = MessageDigest.getInstance("SHA-256")
        .digest(request.buildCommand().joinToString("\u0000").toByteArray())
    return Base64.encodeToString(digest, Base64.NO_WRAP)
}

/**
 * True only when privateDirectory is on and every listed extra is off; audio-only downloads also
 * need no conversion, no cropping and audioQuality 0.
 */
fun SealPreferences.acceptsPeerFile(
    options: DownloadOptions
) = privateDirectory &&
    !saveThumbnail &&
    !saveSubtitles &&
    !embedSubtitles &&
    !sponsorBlock &&
    !customCommand &&
    !remuxMkv &&
    formatSort.isBlank() &&
    !legacyFormats &&
    resolution != -1 &&
    audioFormat.isBlank() &&
    audioBitrate == 0 &&
    (
        !options.audioOnly ||
            !convertAudio &&
            !cropArtwork &&
            audioQuality == 0
        )
