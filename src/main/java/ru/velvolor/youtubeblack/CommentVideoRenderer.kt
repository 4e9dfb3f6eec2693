/*
 * Builds a new MP4 from a source video with the user's voice and text comments spliced in as
 * pauses on a still frame. `render` first checks the input and probes it through
 * `CommentVideoTools`. It then trims the comments to the chosen range, probes each voice clip,
 * grabs the frames it needs and lays out text pages at the frame size. `CommentVideoPlan` orders
 * the pieces, and each piece is encoded in turn to a Matroska segment (H.264 video, FLAC audio)
 * inside a private scratch directory. The segments are joined with ffconcat into a hidden
 * `.part.mp4`, which is checked, synced and renamed to the output; the `finally` block always
 * removes the scratch files.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

internal object CommentVideoRenderer {
    /**
     * Returns the probed duration, size and timeline of the finished file. Bad input or limits
     * fail through `require`, and cancellation throws `CancellationException`; in both cases
     * nothing is left at `output`.
     */
    fun render(
        context: Context,
        input: CommentVideoInput,
        output: File,
        workDir: File,
        cancelled: () -> Boolean,
        onProgress: (Float) -> Unit
    ): CommentVideoResult {
        require(input.source.isFile && input.source.length() > 0L) { "Видео недоступно" }
        // The result is discarded, so only a thrown exception from this call matters here.
        commentVideoContainer(input.source)
        // Comparing canonical files catches two different paths that point at the source itself.
        require(!output.exists() && output.canonicalFile != input.source.canonicalFile) {
            "Выберите новый файл для результата"
        }
        // A null parent gives `null == true`, which is false, so a bare file name is rejected.
        require(output.parentFile?.let { it.isDirectory || it.mkdirs() } == true) {
            "Не удалось подготовить каталог для видео"
        }
        require(workDir.isDirectory || workDir.mkdirs()) { "Не удалось подготовить временное хранилище" }
        // A fresh random subdirectory keeps parallel exports from sharing scratch files; `mkdir`
        // must create it, not find it.
        val renderDir = File(workDir, "render-${UUID.randomUUID()}").apply {
            check(mkdir()) { "Не удалось подготовить временное хранилище" }
        }
        // The partial file sits in the output's own directory, so the final `renameTo` moves it
        // within one directory rather than copying.
        val partial = File(output.parentFile, ".${output.name}-${UUID.randomUUID()}.part.mp4")
        var lastUsageCheckNanos = 0L
        // Throws on cancellation; at most once a second also checks free space and the scratch size.
        fun active() {
            if (cancelled() || Thread.currentThread().isInterrupted) {
                throw CancellationException("Video export cancelled")
            }
            val now = System.nanoTime()
            if (now - lastUsageCheckNanos > TimeUnit.SECONDS.toNanos(1L)) {
                lastUsageCheckNanos = now
                require(renderDir.usableSpace > RESERVE_BYTES) {
                    "Недостаточно места для видео с комментариями"
                }
                // The limit counts every scratch file plus the partial MP4, against 8 GiB in
                // total.
                val used = renderDir.walkTopDown().filter(File::isFile).sumOf(File::length)
                require(used + partial.length() < MAX_WORK_BYTES) {
                    "Видео с комментариями превышает лимит временного хранилища"
                }
            }
        }

        // The `finally` block reads this to decide whether `output` must be removed.
        var completed = false
        try {
            active()
            onProgress(0f)
            // The same `active` check is handed to the tools, so long ffmpeg runs can be stopped
            // too.
            val tools = CommentVideoTools(context, renderDir, cancelled, ::active)
            val probe = tools.probe(input.source)
            require(probe.width >= 16 && probe.height >= 16) { "В файле нет подходящей видеодорожки" }

            // Comments outside the trimmed range are dropped, and a text comment without a
            // position counts as being at 0 ms.
            val trim = input.trim.resolve(probe.durationMs)
            val voice = input.voice.filter { trim.contains(it.positionMs) }
            val texts = input.texts.filter { trim.contains(it.positionMs ?: 0L) }
            require(voice.size <= 200 && texts.size <= 200) {
                "Слишком много комментариев для одного видео"
            }
            // Each clip must be 16 bytes to 8 MiB, carry audio and last 1 ms to 305 s; its probed
            // duration replaces the stored one. Progress fills the first 2.5%, e.g. with 4 clips
            // it goes 0.00625, 0.0125, 0.01875, 0.025.
            val validatedVoice = voice.mapIndexed { index, item ->
                active()
                require(item.file.isFile && item.file.length() in 16L..8_388_608L) {
                    "Голосовой комментарий недоступен"
                }
                val clipProbe = tools.probe(item.file)
                require(clipProbe.hasAudio && clipProbe.durationMs in 1L..305_000L) {
                    "Голосовой комментарий повреждён"
                }
                onProgress(0.025f * (index + 1) / voice.size.coerceAtLeast(1))
                item.copy(durationMs = clipProbe.durationMs)
            }

            val firstFrame = File(renderDir, "first.png")
            // The start frame is registered up front, so pieces at the trim start reuse it. New
            // files are named from the map size before insertion, giving `frame-1`, `frame-2` and
            // so on.
            val frameCache = mutableMapOf(trim.startMs to firstFrame)
            fun frame(timeMs: Long): File = frameCache.getOrPut(timeMs) {
                File(renderDir, "frame-${frameCache.size}.png").also {
                    extractFrame(tools, input.source, probe, timeMs, it)
                }
            }
            // This frame is extracted before planning because its decoded size drives the text
            // layout and the final size check.
            extractFrame(tools, input.source, probe, trim.startMs, firstFrame)
            // Bounds-only decoding reads the PNG size without allocating pixels.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(firstFrame.absolutePath, bounds)
            require(bounds.outWidth in 16..1920 && bounds.outHeight in 16..1920) {
                "Неподдерживаемый размер видео"
            }
            val pages = textPages(texts, bounds.outWidth, bounds.outHeight)
            val plan = CommentVideoPlan.create(probe.durationMs, validatedVoice, pages, input.trim)
            // Estimates bytes per millisecond of output: the source rate is clamped to 30..750,
            // doubled and raised by 192. A 100 MB, 100,000 ms source gives 1,000, clamped to 750,
            // so 1,692; a 120,000 ms plan then needs 203,040,000 bytes plus the 64 MiB reserve.
            val videoRate = ((input.source.length().toDouble() / probe.durationMs).coerceIn(30.0, 750.0) * 2.0 + 192.0)
            val estimatedBytes = (videoRate * plan.durationMs).toLong() + RESERVE_BYTES
            require(estimatedBytes < renderDir.usableSpace && estimatedBytes < MAX_WORK_BYTES) {
                "Недостаточно места для подготовки видео с комментариями"
            }

            val segments = mutableListOf<Pair<File, Long>>()
            var completedMs = 0L
            plan.pieces.forEachIndexed { index, piece ->
                active()
                val segment = File(renderDir, "segment-$index.mkv")
                val piecedDuration = when (piece) {
                    is CommentVideoPiece.Source -> piece.durationMs
                    is CommentVideoPiece.Voice -> piece.durationMs
                    is CommentVideoPiece.Text -> piece.durationMs
                }
                // A source piece re-encodes part of the video; a voice piece holds the frame at
                // `atMs` under the clip's audio; a text piece draws the card onto that frame over
                // silence.
                val arguments = when (piece) {
                    is CommentVideoPiece.Source -> sourceSegment(input.source, probe, piece, segment)
                    is CommentVideoPiece.Voice -> frozenSegment(frame(piece.atMs), piece.clip.file, piecedDuration, segment)
                    is CommentVideoPiece.Text -> {
                        val textFrame = File(renderDir, "text-$index.png")
                        drawTextPage(frame(piece.atMs), piece.card, textFrame)
                        frozenSegment(textFrame, null, piecedDuration, segment)
                    }
                }
                // Segments fill progress from 0.03 to 0.87. With a 60,000 ms plan, 30,000 ms done
                // and a 10,000 ms piece half encoded: 35,000 × 0.84 / 60,000 + 0.03 = 0.52.
                tools.ffmpeg(arguments, piecedDuration) { fraction ->
                    onProgress((completedMs + piecedDuration * fraction) * 0.84f / plan.durationMs + 0.03f)
                }
                require(segment.isFile && segment.length() > 0L) { "Не удалось сохранить фрагмент видео" }
                segments += segment to piecedDuration
                completedMs += piecedDuration
                onProgress(completedMs * 0.84f / plan.durationMs + 0.03f)
            }

            val listFile = File(renderDir, "concat.txt")
            // Bare file names resolve against the list's own directory, which is what `-safe 1`
            // accepts. Explicit durations fix each segment's length in the joined timeline.
            listFile.writeText(buildString {
                appendLine("ffconcat version 1.0")
                segments.forEach { (file, durationMs) ->
                    appendLine("file '${file.name}'")
                    appendLine("duration ${seconds(durationMs)}")
                }
            })
            // Video is stream-copied from the uniformly encoded segments, and only the audio is
            // encoded lossily, once, to AAC. `+faststart` puts the index at the front of the file,
            // and this step fills progress from 0.87 to 0.99.
            tools.ffmpeg(listOf(
                "-f", "concat", "-safe", "1", "-i", listFile.absolutePath,
                "-map", "0:v:0", "-map", "0:a:0",
                "-c:v", "copy", "-c:a", "aac", "-b:a", "160k", "-ar", "48000", "-ac", "2",
                "-map_metadata", "-1", "-map_chapters", "-1", "-metadata:s:v:0", "rotate=0",
                "-movflags", "+faststart", "-max_muxing_queue_size", "1024",
                "-f", "mp4", partial.absolutePath
            ), plan.durationMs) { fraction ->
                onProgress(0.87f + fraction * 0.12f)
            }

            active()
            // The result must match the first frame's size, carry audio and be within 500 ms of
            // the planned duration.
            val result = tools.probe(partial)
            require(
                result.width == bounds.outWidth &&
                    result.height == bounds.outHeight &&
                    result.hasAudio &&
                    abs(result.durationMs - plan.durationMs) <= 500L
            ) { "Не удалось проверить готовое видео" }
            // Flushes the data to disk before the output name appears.
            FileOutputStream(partial, true).use { it.fd.sync() }
            active()
            require(partial.renameTo(output)) { "Не удалось сохранить готовое видео" }
            completed = true
            onProgress(1f)
            return CommentVideoResult(
                result.durationMs,
                result.width,
                result.height,
                plan.timeline(result.durationMs)
            )
        } finally {
            // After a successful rename the partial file no longer exists, so this delete only
            // matters on failure. `output` did not exist at the start, so deleting it removes only
            // what this call made.
            partial.delete()
            renderDir.deleteRecursively()
            if (!completed) output.delete()
        }
    }

    /**
     * `-ss` placed before `-i` seeks the input. A source without audio gets a silent stereo 48 kHz
     * lavfi input as stream 1. `tpad` clones the last frame so a short tail still fills the piece,
     * and `trim` cuts it to the exact length.
     */
    private fun sourceSegment(
        source: File,
        probe: CommentVideoProbe,
        piece: CommentVideoPiece.Source,
        output: File
    ): List<String> {
        val duration = seconds(piece.durationMs)
        val sourceInputs = commentVideoInputOptions(source) + listOf("-i", source.canonicalPath)
        val audioInput = if (probe.hasAudio) listOf() else listOf("-f", "lavfi", "-i", "anullsrc=r=48000:cl=stereo")
        val audioMap = if (probe.hasAudio) "0:a:0" else "1:a:0"
        return listOf("-ss", seconds(piece.startMs)) + sourceInputs + audioInput + listOf(
            "-map", "0:v:0", "-map", audioMap, "-t", duration,
            "-vf", "${normalize(probe.hdr)},fps=$FPS:start_time=0,tpad=stop_mode=clone:stop_duration=$duration,trim=duration=$duration",
            "-af", audioFilter(duration)
        ) + videoEncoding + segmentTail(output)
    }

    /**
     * The still image loops at `FPS`, with the voice file or silence as input 1. `-t` and `atrim`
     * bound the length, and `apad` fills a shorter clip with silence.
     */
    private fun frozenSegment(image: File, voice: File?, durationMs: Long, output: File): List<String> {
        val duration = seconds(durationMs)
        val imageInput = listOf(
            "-loop", "1", "-framerate", "$FPS", "-f", "image2",
            "-pattern_type", "none", "-i", image.absolutePath
        )
        val audioInputs = if (voice == null) {
            listOf("-f", "lavfi", "-i", "anullsrc=r=48000:cl=stereo")
        } else {
            commentVideoInputOptions(voice) + listOf("-i", voice.canonicalPath)
        }
        return imageInput + audioInputs + listOf(
            "-map", "0:v:0", "-map", "1:a:0", "-t", duration,
            "-vf", "${normalize()},fps=$FPS:start_time=0",
            "-af", audioFilter(duration)
        ) + videoEncoding + segmentTail(output)
    }

    // Scales down to fit 1920x1080 (or 1080x1920 for portrait) with even sizes, tone-mapping HDR to BT.709.
    private fun normalize(hdr: Boolean = false): String {
        // Display width is `iw·sar`, with a non-positive sar treated as 1. Landscape fits
        // 1920x1080 and portrait 1080x1920; `min(1, …)` never upscales, and `trunc(x/2)*2` forces
        // even sizes of at least 2. For 3840x2160 the factor is 0.5, giving 1920x1080. For
        // 1080x2400 it is min(1, 1, 0.8) = 0.8, giving 864x1920.
        val cap = "w='max(2,trunc((iw*if(gt(sar,0),sar,1))*(min(1,min(if(gte(iw*if(gt(sar,0),sar,1),ih),1920,1080)/(iw*if(gt(sar,0),sar,1)),if(gte(iw*if(gt(sar,0),sar,1),ih),1080,1920)/ih)))/2)*2)'" +
            ":h='max(2,trunc(ih*(min(1,min(if(gte(iw*if(gt(sar,0),sar,1),ih),1920,1080)/(iw*if(gt(sar,0),sar,1)),if(gte(iw*if(gt(sar,0),sar,1),ih),1080,1920)/ih)))/2)*2)'"
        // SDR input only sets the BT.709 output matrix on the scaler. HDR input is linearized and
        // converted to BT.709 primaries, Hable tone-mapped, then encoded to BT.709 limited range.
        // `setsar=1` follows because the width already includes the sample aspect.
        val matrix = if (hdr) "" else ":out_color_matrix=bt709"
        val source = if (hdr) {
            ",zscale=t=linear:npl=100,format=gbrpf32le,zscale=p=bt709" +
                ",tonemap=hable:desat=0,zscale=t=bt709:m=bt709:r=tv"
        } else {
            ""
        }
        return "scale=$cap$matrix$source,setsar=1,format=yuv420p"
    }

    private fun audioFilter(duration: String): String {
        // Resamples to 48 kHz stretched to the timestamps from zero, then pads with silence and
        // trims, so audio length equals the segment duration.
        return "aresample=48000:async=1:first_pts=0,apad,atrim=duration=$duration"
    }

    /**
     * Lossless 16-bit stereo FLAC keeps the intermediates free of extra lossy passes before the
     * final AAC step.
     */
    private fun segmentTail(output: File): List<String> = listOf(
        "-c:a", "flac", "-compression_level", "4", "-sample_fmt", "s16",
        "-ar", "48000", "-ac", "2", "-map_metadata", "-1",
        "-map_chapters", "-1", "-f", "matroska", output.absolutePath
    )

    private fun extractFrame(
        tools: CommentVideoTools,
        source: File,
        probe: CommentVideoProbe,
        timeMs: Long,
        output: File
    ) {
        // The preroll is at least 2 s or two frame intervals, e.g. 67 ms at 30 fps gives 2,000 ms
        // and 0.5 fps gives 4,000 ms. A 10,000 ms target then decodes from 8,000 ms.
        val target = timeMs.coerceIn(0L, probe.durationMs)
        val twoFramesMs = ceil(2_000.0 / probe.fps).toLong()
        val preroll = max(2_000L, twoFramesMs)
        val start = (target - preroll.coerceAtMost(probe.durationMs)).coerceAtLeast(0L)
        // At time zero the first decoded frame is written directly.
        if (target == 0L) {
            tools.ffmpeg(commentVideoInputOptions(source) + listOf("-i", source.canonicalPath, "-an",
                "-vf", normalize(probe.hdr), "-frames:v", "1", "-update", "1", "-f", "image2", output.absolutePath))
            require(output.isFile && output.length() > 0L) { "Не удалось получить первый кадр видео" }
            return
        }
        // If the seeked attempt writes nothing, a second pass decodes from the file start.
        extractFrameAt(target, tools, source, probe, output, start)
        if (!output.isFile || output.length() == 0L) {
            extractFrameAt(target, tools, source, probe, output, 0L)
        }
        require(output.isFile && output.length() > 0L) { "Не удалось получить кадр на таймкоде комментария" }
    }

    private fun extractFrameAt(
        target: Long,
        tools: CommentVideoTools,
        source: File,
        probe: CommentVideoProbe,
        output: File,
        start: Long
    ) {
        // Decodes `target − start + 1` ms (2,001 ms for 8,000 to 10,000) and keeps frames up to
        // that time. `-update 1` rewrites one image, so the last frame at or before the target
        // remains. Passthrough avoids duplicated frames.
        val duration = (target - start + 1L).coerceAtLeast(1L)
        tools.ffmpeg(listOf(
            "-ss", seconds(start), "-t", seconds(duration)
        ) + commentVideoInputOptions(source) + listOf(
            "-i", source.canonicalPath, "-an",
            "-vf", "${normalize(probe.hdr)},select='lte(t,${seconds(duration)})'",
            "-fps_mode", "passthrough", "-update", "1", "-f", "image2",
            output.absolutePath
        ))
    }

    private fun textPages(texts: List<ExportTextComment>, width: Int, height: Int): List<ExportTextPage> {
        val paint = textPaint(width, height)
        // Padding is 4.5% of the shorter side but at least 12, and the card is 84% of the width.
        // `drawTextPage` computes the same content width, so pages split here fit the card.
        val padding = max(12, (min(width, height) * 0.045f).roundToInt())
        val cardWidth = (width * 0.84f).roundToInt()
        val contentWidth = cardWidth - padding * 2
        require(texts.isEmpty() || contentWidth >= 24) { "Видео слишком маленькое для текстовых комментариев" }
        // Lines per page come from 55% of the height minus a header allowance and padding, then
        // are clamped to 1..6.
        val maximumLines = ((height * 0.55f - (paint.textSize * 1.5f) - padding * 2) / paint.fontSpacing)
            .toInt()
            .coerceIn(1, 6)
        val pages = mutableListOf<ExportTextPage>()
        texts.forEach { comment ->
            require(comment.text.isNotBlank() && comment.text.codePointCount(0, comment.text.length) <= 4_000) {
                "Некорректный текстовый комментарий"
            }
            val layout = textLayout(comment.text, paint, contentWidth)
            // Cuts the laid-out text into chunks of `maximumLines` lines, from the start of the
            // first line to the end of the last. Blank chunks are dropped, so page numbers count
            // only shown pages.
            val lines = buildList {
                var line = 0
                while (line < layout.lineCount) {
                    val last = minOf(line + maximumLines, layout.lineCount)
                    val text = comment.text.substring(layout.getLineStart(line), layout.getLineEnd(last - 1))
                    if (text.isNotBlank()) add(text)
                    line = last
                }
            }
            lines.forEachIndexed { index, text ->
                val length = text.codePointCount(0, text.length)
                // Reading time is 1.5 s plus 65 ms per code point, kept within 3.5..30 s. 100 code
                // points give 8,000 ms, 20 give 3,500 and 500 give 30,000.
                val duration = (1_500L + length * 65L).coerceIn(3_500L, 30_000L)
                pages += ExportTextPage(
                    comment.id,
                    comment.positionMs ?: 0L,
                    comment.createdAt,
                    index,
                    lines.size,
                    text,
                    duration
                )
            }
            // Checked per comment, so layout stops as soon as the total passes 200.
            require(pages.size <= 200) { "Слишком много текста для одного видео" }
        }
        return pages
    }

    private fun drawTextPage(frame: File, page: ExportTextPage, output: File) {
        // A mutable ARGB bitmap is required for drawing on it with a `Canvas`.
        val bitmap = BitmapFactory.decodeFile(frame.absolutePath, BitmapFactory.Options().apply {
            inMutable = true
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }) ?: throw IOException("Не удалось подготовить текстовый комментарий")
        try {
            val canvas = Canvas(bitmap)
            // Dims the whole frame with semi-transparent black before the card is drawn.
            canvas.drawColor(0x7D000000)
            val paint = textPaint(bitmap.width, bitmap.height)
            val padding = max(12, (min(bitmap.width, bitmap.height) * 0.045f).roundToInt()).toFloat()
            val cardWidth = bitmap.width * 0.84f
            val layout = textLayout(page.text, paint, (cardWidth - padding * 2).roundToInt())
            val header = if (page.pages > 1) {
                "Мой комментарий · ${page.page + 1}/${page.pages}"
            } else {
                "Мой комментарий"
            }
            // The header uses a copy of the body paint at 65% size in grey.
            val metadata = TextPaint(paint).apply {
                textSize *= 0.65f
                color = 0xFFBEBEBE.toInt()
            }
            val headerLayout = textLayout(header, metadata, (cardWidth - padding * 2).roundToInt())
            val gap = paint.textSize * 0.45f
            // The card is centered vertically, sized as padding, header, a gap of 0.45 text sizes,
            // then the body.
            val cardHeight = padding * 2 + headerLayout.height + gap + layout.height
            val left = (bitmap.width - cardWidth) / 2f
            val top = (bitmap.height - cardHeight) / 2f
            val card = RectF(left, top, left + cardWidth, top + cardHeight)
            val cardPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xE4181818.toInt() }
            canvas.drawRoundRect(card, padding * 0.45f, padding * 0.45f, cardPaint)
            canvas.save()
            // Translating to the padded corner lets both layouts draw at their own origin, and
            // save/restore undoes the offset.
            canvas.translate(left + padding, top + padding)
            headerLayout.draw(canvas)
            canvas.translate(0f, headerLayout.height + gap)
            layout.draw(canvas)
            canvas.restore()
            FileOutputStream(output).use { stream ->
                check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream))
            }
        } finally {
            // Frees the pixel memory even when compression fails.
            bitmap.recycle()
        }
    }

    private fun textPaint(width: Int, height: Int): TextPaint {
        return TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            // Text size is 4.5% of the shorter side, clamped to 14..52 px.
            textSize = (min(width, height) * 0.045f).coerceIn(14f, 52f)
            typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        }
    }

    private fun textLayout(text: String, paint: TextPaint, width: Int): StaticLayout {
        // No font padding and a 1.15 line multiplier give the heights that card sizing relies on.
        return StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setIncludePad(false)
            .setLineSpacing(0f, 1.15f)
            .build()
    }

    /**
     * `Locale.US` keeps a dot as the decimal mark for ffmpeg, e.g. 1500 becomes "1.500".
     */
    private fun seconds(value: Long): String = String.format(Locale.US, "%.3f", value / 1000.0)

    /**
     * Every segment uses this rate and `videoEncoding`, so the final join can stream-copy the
     * video.
     */
    private const val FPS = 30
    private const val RESERVE_BYTES = 64L * 1024L * 1024L
    private const val MAX_WORK_BYTES = 8L * 1024L * 1024L * 1024L
    /**
     * A fixed 60-frame GOP (2 s at 30 fps) has no B-frames and no scene-cut keyframes, keeping
     * segment encodes uniform.
     */
    private val videoEncoding = listOf(
        "-c:v", "libx264", "-preset", "veryfast", "-crf", "21",
        "-maxrate", "6M", "-bufsize", "12M", "-threads", "2",
        "-bf", "0", "-g", "60", "-keyint_min", "60", "-sc_threshold", "0",
        "-pix_fmt", "yuv420p", "-profile:v", "high", "-level:v", "4.1",
        "-colorspace", "bt709", "-color_primaries", "bt709", "-color_trc", "bt709",
        "-metadata:s:v:0", "rotate=0"
    )
}
