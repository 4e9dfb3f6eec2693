// Stand-in for the app's own backend (not in this repo), for tests and the start command: media
// work done with Debian's ffmpeg/ffprobe (test clips, thumbnails, probing).
package ru.velvolor.youtubeblack.standin

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

internal fun command(vararg command: String): String? = runCatching {
    val process = ProcessBuilder(*command).redirectError(ProcessBuilder.Redirect.DISCARD).start()
    val output = process.inputStream.bufferedReader().readText()
    if (process.waitFor(120, TimeUnit.SECONDS) && process.exitValue() == 0) output else null
}.getOrNull()

internal fun ffmpeg(vararg args: String): Boolean =
    command("ffmpeg", "-nostdin", "-y", "-v", "error", *args) != null

/** A JPEG of the first frame of [media]; for audio, or without ffmpeg, a plain coloured tile. */
internal fun thumbnail(media: File, out: File, width: Int = 320, height: Int = 180) {
    out.parentFile.mkdirs()
    if (ffmpeg("-i", media.path, "-frames:v", "1", "-vf", "scale=$width:$height", out.path) && out.length() > 0) return
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    val graphics = image.createGraphics()
    graphics.color = Color(Color.HSBtoRGB((media.name.hashCode() and 0xff) / 255f, 0.5f, 0.7f))
    graphics.fillRect(0, 0, width, height)
    graphics.dispose()
    ImageIO.write(image, "jpg", out)
}

/** Duration in milliseconds and the video height of [media] (0 when unknown). */
internal fun probe(media: File): Pair<Long, Int> {
    val output = command("ffprobe", "-v", "error", "-show_entries", "format=duration:stream=codec_type,height",
        "-of", "json", media.path) ?: return 0L to 0
    val node = runCatching { mapper.readTree(output) }.getOrNull() ?: return 0L to 0
    val duration = (node.path("format").path("duration").asDouble() * 1000).toLong()
    val height = node.path("streams").firstOrNull { it.path("codec_type").asText() == "video" }
        ?.path("height")?.asInt() ?: 0
    return duration to height
}

internal fun mimeOf(file: File): String = when (file.extension.lowercase()) {
    "m4a", "aac" -> "audio/mp4"
    "mp3" -> "audio/mpeg"
    "ogg", "opus" -> "audio/ogg"
    "flac" -> "audio/flac"
    "wav" -> "audio/wav"
    "webm" -> "video/webm"
    "mkv" -> "video/x-matroska"
    else -> "video/mp4"
}
