/*
 * Runs the ffmpeg and ffprobe executables that ship in the app's native library directory as child
 * processes, and turns ffprobe's JSON report into a CommentVideoProbe. Construction initializes
 * the YoutubeDL and FFmpeg libraries first. Both ffmpeg and probe go through execute, which
 * launches the process, drains stdout and stderr on two daemon threads, and polls every 100 ms. On
 * each poll it checks the cancel callback, reports progress and watches for a stalled process. The
 * directory given to the constructor is the process working directory and its TMPDIR.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import com.yausername.ffmpeg.FFmpeg
import com.yausername.youtubedl_android.YoutubeDL
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * cancelled is polled during every run, and resourceCheck runs right after it and may throw to
 * abort the run.
 */
internal class CommentVideoTools(
    private val context: Context,
    private val directory: File,
    private val cancelled: () -> Boolean,
    private val resourceCheck: () -> Unit = {}
) {
    init {
        try {
            YoutubeDL.getInstance().init(context)
            FFmpeg.getInstance().init(context)
        } catch (e: Exception) {
            throw IOException("Не удалось подготовить обработку видео")
        }
    }

    // Called before launch, on every 100 ms poll and after the process exits, so cancellation can
    // interrupt a running process and can also discard a result that has already finished.
    private fun active() {
        if (cancelled() || Thread.currentThread().isInterrupted) {
            throw CancellationException("Video export cancelled")
        }
        resourceCheck()
    }

    // The -progress pipe:1 option makes ffmpeg write key=value lines to stdout, which execute
    // scans for out_time_us. -nostdin keeps the child from reading input, and error-level logging
    // keeps stderr short. Caller arguments follow these fixed options.
    fun ffmpeg(
        arguments: List<String>,
        expectedMs: Long = 0L,
        progress: (Float) -> Unit = {}
    ): String {
        return execute(
            "libffmpeg.so",
            buildList {
                addAll(
                    listOf(
                        "-hide_banner", "-nostdin", "-y",
                        "-loglevel", "error",
                        "-protocol_whitelist", "file,pipe",
                        "-stats_period", "0.5",
                        "-progress", "pipe:1", "-nostats"
                    )
                )
                addAll(arguments)
            },
            expectedMs,
            progress
        )
    }

    // Rejects a missing, non-regular or zero-length file before ffprobe is started.
    fun probe(file: File): CommentVideoProbe {
        if (!file.isFile || file.length() <= 0L) {
            throw IllegalArgumentException("Файл недоступен")
        }
        val input = commentVideoInputOptions(file)
        val json = execute(
            "libffprobe.so",
            buildList {
                addAll(listOf("-v", "error"))
                addAll(input)
                val entries =
                    "format=duration:stream=codec_type,width,height,duration,sample_aspect_ratio,avg_frame_rate,r_frame_rate,color_transfer:stream_tags=rotate:stream_side_data=rotation"
                addAll(
                    listOf(
                        "-show_entries", entries,
                        "-of", "json", file.canonicalPath
                    )
                )
            },
            0L,
            {}
        )
        val root = JSONObject(json)
        val streams = root.getJSONArray("streams")
        val allStreams = (0 until streams.length()).map { streams.getJSONObject(it) }
        val video = allStreams.firstOrNull { it.optString("codec_type") == "video" }
        // The duration is the largest valid value among all stream durations and the format
        // duration. For example, streams of 10.0 and 10.04 with a format duration of 10.02 give
        // 10.04 s, which becomes durationMs 10040.
        val durations = allStreams.mapNotNull { number(it.optString("duration")) }
        val formatDuration = number(root.optJSONObject("format")?.optString("duration").orEmpty())
        val duration = (durations + listOfNotNull(formatDuration)).maxOrNull() ?: 0.0
        // Only durations above zero and up to 86,401 seconds are accepted.
        if (duration <= 0.0 || duration > 86_401.0) {
            throw IllegalArgumentException("Не удалось определить длительность файла")
        }
        // The rotate tag is read first, and any side-data entry that has a rotation key overrides
        // it, with the last such entry winning.
        var rotation = video?.optJSONObject("tags")?.optString("rotate")?.toDoubleOrNull()?.roundToInt() ?: 0
        video?.optJSONArray("side_data_list")?.let { values ->
            for (index in 0 until values.length()) {
                if (values.getJSONObject(index).has("rotation")) {
                    rotation = values.getJSONObject(index).optDouble("rotation", 0.0).roundToInt()
                }
            }
        }
        // Brings any angle into 0..359. For example, -90 becomes -90 % 360 = -90, then +360 = 270,
        // then % 360 = 270.
        rotation = ((rotation % 360) + 360) % 360
        // Uses avg_frame_rate first, then r_frame_rate, and defaults to 30 when neither parses to
        // a positive finite value.
        val fps = video?.let {
            fraction(it.optString("avg_frame_rate")) ?: fraction(it.optString("r_frame_rate"))
        } ?: 30.0
        return CommentVideoProbe(
            durationMs = (duration * 1_000.0).roundToInt().toLong().coerceAtLeast(1L),
            width = video?.optInt("width") ?: 0,
            height = video?.optInt("height") ?: 0,
            rotation = rotation,
            hasAudio = allStreams.any { it.optString("codec_type") == "audio" },
            fps = fps.coerceIn(0.0001, 240.0),
            sar = video?.let { fraction(it.optString("sample_aspect_ratio").replace(':', '/')) }
                ?: 1.0,
            hdr = video?.optString("color_transfer") in setOf("smpte2084", "arib-std-b67"))
    }

    // Returns the captured stdout when the exit code is 0. A non-zero exit throws
    // CommentVideoProcessException with the captured stderr. Cancellation and interruption surface
    // as CancellationException.
    private fun execute(
        binary: String,
        arguments: List<String>,
        expectedMs: Long,
        progress: (Float) -> Unit
    ): String {
        active()
        val executable = File(context.applicationInfo.nativeLibraryDir, binary)
        if (!executable.isFile) throw IllegalArgumentException("Обработчик видео недоступен")
        val command = listOf(executable.absolutePath) + arguments
        val builder = ProcessBuilder(command).directory(directory)
        // Lets the child process load the shared libraries unpacked under noBackupFilesDir and
        // those in the native library directory.
        val packages = File(context.noBackupFilesDir, "youtubedl-android/packages")
        val libraries = listOf("python", "ffmpeg", "aria2c").joinToString(":") {
            File(packages, "$it/usr/lib").absolutePath
        }
        builder.environment()["LD_LIBRARY_PATH"] = libraries + ":" + context.applicationInfo.nativeLibraryDir
        builder.environment()["TMPDIR"] = directory.absolutePath
        val process = try {
            builder.start()
        } catch (e: IOException) {
            throw IOException("Не удалось запустить обработку видео")
        }
        val output = ByteArrayOutputStream()
        val error = ByteArrayOutputStream()
        val currentMs = AtomicLong(0L)
        val lastOutputNs = AtomicLong(System.nanoTime())
        // Each stdout line refreshes the stall timer. When a progress target is set, out_time_us
        // is converted from microseconds to milliseconds. Output is kept only up to 256 KiB, and
        // the excess is cut off.
        val reader = Thread({
            runCatching {
                process.inputStream.bufferedReader().useLines { lines ->
                    lines.forEach { line ->
                        lastOutputNs.set(System.nanoTime())
                        if (expectedMs > 0L && line.startsWith("out_time_us=")) {
                            val micro = line.substringAfter('=').toLongOrNull()
                            if (micro != null) currentMs.set((micro / 1_000L).coerceAtLeast(0L))
                        }
                        val bytes = (line + "\n").toByteArray()
                        if (output.size() < 256 * 1024) {
                            output.write(bytes, 0, minOf(bytes.size, 256 * 1024 - output.size()))
                        }
                    }
                }
            }
        }, "comment-video-output").apply { isDaemon = true; start() }
        // Reads stderr in 4 KiB chunks, keeps at most 16 KiB, and also refreshes the stall timer.
        val errorReader = Thread({
            runCatching {
                process.errorStream.use { input ->
                    val bytes = ByteArray(4096)
                    while (true) {
                        val count = input.read(bytes)
                        if (count < 0) break
                        lastOutputNs.set(System.nanoTime())
                        if (error.size() < 16 * 1024) error.write(bytes, 0, minOf(count, 16 * 1024 - error.size()))
                    }
                }
            }
        }, "comment-video-errors").apply { isDaemon = true; start() }
        try {
            while (!process.waitFor(100L, TimeUnit.MILLISECONDS)) {
                active()
                // Progress is the current output time divided by the expected time. For example,
                // out_time_us=5000000 with expectedMs 10000 gives 0.5, and the result is clamped
                // to 0..1.
                if (expectedMs > 0L) progress((currentMs.get().toFloat() / expectedMs).coerceIn(0f, 1f))
                // Throws if neither stream has produced anything for five minutes.
                if (System.nanoTime() - lastOutputNs.get() >= TimeUnit.MINUTES.toNanos(5L)) {
                    throw IllegalArgumentException("Обработка видео не отвечает")
                }
            }
            // Waits for both readers to drain the remaining output before the buffers are read.
            reader.join(2_000L)
            errorReader.join(2_000L)
            active()
            if (process.exitValue() != 0) {
                throw CommentVideoProcessException(process.exitValue(), error.toString(Charsets.UTF_8.name()))
            }
            progress(1f)
            return output.toString(Charsets.UTF_8.name())
        } catch (e: InterruptedException) {
            // Restores the interrupt flag so callers can still see it.
            Thread.currentThread().interrupt()
            throw CancellationException("Video export interrupted")
        } finally {
            // Asks the process to stop, then kills it forcibly if it is still alive after 500 ms.
            // Closing the streams unblocks the reader threads so the final joins can return.
            if (process.isAlive) {
                process.destroy()
                runCatching {
                    if (!process.waitFor(500L, TimeUnit.MILLISECONDS)) process.destroyForcibly()
                }
            }
            runCatching { process.inputStream.close() }
            runCatching { process.errorStream.close() }
            runCatching { process.outputStream.close() }
            runCatching { reader.join(500L) }
            runCatching { errorReader.join(500L) }
        }
    }

    // Accepts only finite, non-negative numbers, so a blank or "N/A" duration becomes null.
    private fun number(value: String): Double? {
        val parsed = value.toDoubleOrNull() ?: return null
        return parsed.takeIf { it.isFinite() && it >= 0.0 }
    }

    // Parses either "a/b" or a plain number, for example "30000/1001" gives about 29.97. "0/0"
    // yields NaN and zero yields a non-positive value, so both return null.
    private fun fraction(value: String): Double? {
        val parts = value.split('/')
        val parsed = if (parts.size == 2) {
            val left = parts[0].toDoubleOrNull() ?: return null
            val right = parts[1].toDoubleOrNull() ?: return null
            left / right
        } else value.toDoubleOrNull() ?: return null
        return parsed.takeIf { it.isFinite() && it > 0.0 }
    }
}
