/*
 * Holds one immutable set of download, format, subtitle, network and storage settings and converts
 * it to and from a JSONObject. json() writes each field under a key equal to its property name,
 * storing enum fields by constant name. parse() reads the same keys back into a new instance. The
 * fallbacks in parse() repeat the constructor defaults, so a missing key loads as the value a
 * freshly built instance would have. A new setting has to be added to the constructor, json() and
 * parse() together; otherwise it is either never written or always reset to its default on load.
 */
package ru.velvolor.youtubeblack

import org.json.JSONObject

/**
 * Every property has a default, so callers can build an instance with no arguments and change
 * single settings through copy(). The ranges for resolution, rateLimit and fragments are enforced
 * only in parse(), not here. An instance built directly can therefore hold values that a save and
 * load would change, for example fragments = 0 comes back as 1.
 */
data class SealPreferences(
    val transferMode: TransferMode = TransferMode.LOCAL,
    val updateChannel: EngineChannel = EngineChannel.NIGHTLY,
    val updateInterval: EngineUpdateInterval = EngineUpdateInterval.WEEK,
    val notifications: Boolean = true,
    val configureBeforeDownload: Boolean = true,
    val saveThumbnail: Boolean = false,
    val printDetails: Boolean = false,
    val privateHistory: Boolean = false,
    val disablePreview: Boolean = false,
    val wholePlaylist: Boolean = false,
    val downloadArchive: Boolean = false,
    val sponsorBlock: Boolean = false,
    val sponsorCategories: String = "default",
    val preferAudio: Boolean = false,
    val audioFormat: String = "",
    val audioBitrate: Int = 0,
    val convertAudio: Boolean = false,
    val audioCodec: String = "mp3",
    val audioQuality: Int = 0,
    val embedMetadata: Boolean = true,
    val cropArtwork: Boolean = false,
    val legacyFormats: Boolean = false,
    val resolution: Int = 720,
    val remuxMkv: Boolean = false,
    val saveSubtitles: Boolean = false,
    val embedSubtitles: Boolean = false,
    val keepSubtitles: Boolean = false,
    val subtitleLanguages: String = "en.*,.*-orig",
    val autoSubtitles: Boolean = false,
    val translatedSubtitles: Boolean = false,
    val subtitleFormat: String = "",
    val formatSort: String = "",
    val chooseFormats: Boolean = true,
    val rateLimit: Int = 0,
    val meteredDownloads: Boolean = true,
    val proxy: String = "",
    val fragments: Int = 8,
    val ipv4: Boolean = false,
    val aria2: Boolean = false,
    val videoDirectory: String = "",
    val audioDirectory: String = "",
    val commandDirectory: String = "",
    val byWebsite: Boolean = false,
    val byPlaylist: Boolean = false,
    val privateDirectory: Boolean = true,
    val outputTemplate: String = "%(title)s [%(id)s].%(ext)s",
    val restrictFilenames: Boolean = false,
    val customCommand: Boolean = false,
    val commandTemplate: String = "",
    val rememberDownloadType: Boolean = true,
) {
    // Builds a fresh JSONObject on every call by chaining put, which returns the same object each
    // time. Enums are stored as their name strings so that the companion's option helper can match
    // them back by name. Each key must be spelled exactly as parse() reads it, because a
    // mismatched key is written but then loads as its default.
    fun json(): JSONObject = JSONObject()
        .put("transferMode", transferMode.name)
        .put("updateChannel", updateChannel.name)
        .put("updateInterval", updateInterval.name)
        .put("notifications", notifications)
        .put("configureBeforeDownload", configureBeforeDownload)
        .put("saveThumbnail", saveThumbnail)
        .put("printDetails", printDetails)
        .put("privateHistory", privateHistory)
        .put("disablePreview", disablePreview)
        .put("wholePlaylist", wholePlaylist)
        .put("downloadArchive", downloadArchive)
        .put("sponsorBlock", sponsorBlock)
        .put("sponsorCategories", sponsorCategories)
        .put("preferAudio", preferAudio)
        .put("audioFormat", audioFormat)
        .put("audioBitrate", audioBitrate)
        .put("convertAudio", convertAudio)
        .put("audioCodec", audioCodec)
        .put("audioQuality", audioQuality)
        .put("embedMetadata", embedMetadata)
        .put("cropArtwork", cropArtwork)
        .put("legacyFormats", legacyFormats)
        .put("resolution", resolution)
        .put("remuxMkv", remuxMkv)
        .put("saveSubtitles", saveSubtitles)
        .put("embedSubtitles", embedSubtitles)
        .put("keepSubtitles", keepSubtitles)
        .put("subtitleLanguages", subtitleLanguages)
        .put("autoSubtitles", autoSubtitles)
        .put("translatedSubtitles", translatedSubtitles)
        .put("subtitleFormat", subtitleFormat)
        .put("formatSort", formatSort)
        .put("chooseFormats", chooseFormats)
        .put("rateLimit", rateLimit)
        .put("meteredDownloads", meteredDownloads)
        .put("proxy", proxy)
        .put("fragments", fragments)
        .put("ipv4", ipv4)
        .put("aria2", aria2)
        .put("videoDirectory", videoDirectory)
        .put("audioDirectory", audioDirectory)
        .put("commandDirectory", commandDirectory)
        .put("byWebsite", byWebsite)
        .put("byPlaylist", byPlaylist)
        .put("privateDirectory", privateDirectory)
        .put("outputTemplate", outputTemplate)
        .put("restrictFilenames", restrictFilenames)
        .put("customCommand", customCommand)
        .put("commandTemplate", commandTemplate)
        .put("rememberDownloadType", rememberDownloadType)

    // Holds the reading side, so stored JSON can become an instance without needing an existing
    // one; the enum lookup helper is private to it.
    companion object {
        // Reads each key with the org.json opt accessors, so a missing key falls back instead of
        // throwing. Booleans without an explicit fallback become false, ints become 0 and strings
        // become empty, matching the constructor defaults. Three numbers are clamped after
        // reading: resolution to -1..8640, rateLimit to 0..1000000 and fragments to 1..24. For
        // example, a stored fragments of 40 loads as 24, rateLimit -5 as 0 and resolution 10000 as
        // 8640. outputTemplate falls back to its default both when the key is absent and when it
        // is present but blank, such as "  ".
        fun parse(raw: JSONObject) = SealPreferences(
            transferMode = raw.option("transferMode", TransferMode.LOCAL),
            updateChannel = raw.option("updateChannel", EngineChannel.NIGHTLY),
            updateInterval = raw.option("updateInterval", EngineUpdateInterval.WEEK),
            notifications = raw.optBoolean("notifications", true),
            configureBeforeDownload = raw.optBoolean("configureBeforeDownload", true),
            saveThumbnail = raw.optBoolean("saveThumbnail"),
            printDetails = raw.optBoolean("printDetails"),
            privateHistory = raw.optBoolean("privateHistory"),
            disablePreview = raw.optBoolean("disablePreview"),
            wholePlaylist = raw.optBoolean("wholePlaylist"),
            downloadArchive = raw.optBoolean("downloadArchive"),
            sponsorBlock = raw.optBoolean("sponsorBlock"),
            sponsorCategories = raw.optString("sponsorCategories", "default"),
            preferAudio = raw.optBoolean("preferAudio"),
            audioFormat = raw.optString("audioFormat"),
            audioBitrate = raw.optInt("audioBitrate"),
            convertAudio = raw.optBoolean("convertAudio"),
            audioCodec = raw.optString("audioCodec", "mp3"),
            audioQuality = raw.optInt("audioQuality"),
            embedMetadata = raw.optBoolean("embedMetadata", true),
            cropArtwork = raw.optBoolean("cropArtwork"),
            legacyFormats = raw.optBoolean("legacyFormats"),
            resolution = raw.optInt("resolution", 720)
                .coerceIn(-1, 8640),
            remuxMkv = raw.optBoolean("remuxMkv"),
            saveSubtitles = raw.optBoolean("saveSubtitles"),
            embedSubtitles = raw.optBoolean("embedSubtitles"),
            keepSubtitles = raw.optBoolean("keepSubtitles"),
            subtitleLanguages = raw.optString("subtitleLanguages", "en.*,.*-orig"),
            autoSubtitles = raw.optBoolean("autoSubtitles"),
            translatedSubtitles = raw.optBoolean("translatedSubtitles"),
            subtitleFormat = raw.optString("subtitleFormat"),
            formatSort = raw.optString("formatSort"),
            chooseFormats = raw.optBoolean("chooseFormats", true),
            rateLimit = raw.optInt("rateLimit")
                .coerceIn(0, 1000000),
            meteredDownloads = raw.optBoolean("meteredDownloads", true),
            proxy = raw.optString("proxy"),
            fragments = raw.optInt("fragments", 8)
                .coerceIn(1, 24),
            ipv4 = raw.optBoolean("ipv4"),
            aria2 = raw.optBoolean("aria2"),
            videoDirectory = raw.optString("videoDirectory"),
            audioDirectory = raw.optString("audioDirectory"),
            commandDirectory = raw.optString("commandDirectory"),
            byWebsite = raw.optBoolean("byWebsite"),
            byPlaylist = raw.optBoolean("byPlaylist"),
            privateDirectory = raw.optBoolean("privateDirectory", true),
            outputTemplate = raw.optString("outputTemplate", "%(title)s [%(id)s].%(ext)s").ifBlank { "%(title)s [%(id)s].%(ext)s" },
            restrictFilenames = raw.optBoolean("restrictFilenames"),
            customCommand = raw.optBoolean("customCommand"),
            commandTemplate = raw.optString("commandTemplate"),
            rememberDownloadType = raw.optBoolean("rememberDownloadType", true),
        )

        // Looks up an enum constant by its stored name, falling back when the key is missing or unknown.
        private inline fun <reified T : Enum<T>> JSONObject.option(key: String, fallback: T): T =
            optString(key).let { saved -> enumValues<T>().firstOrNull { saved == it.name } ?: fallback }
    }
}
