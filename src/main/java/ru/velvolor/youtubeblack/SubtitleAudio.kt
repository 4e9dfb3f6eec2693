/*
 * Turns a local video's first audio track into a raw 16 kHz mono 16-bit little-endian PCM file.
 * decode checks free cache space, feeds extractor samples into a MediaCodec decoder and reads its
 * output, tracking any change in output format. It downmixes each decoded frame and passes it to
 * PcmSink, which low-pass filters it, resamples by timestamp and writes buffered bytes up to a
 * byte limit. Cancellation is polled on every loop pass and on every flush, and surfaces as
 * CancellationException. PcmSink.finish must run after the last frame so the tail is written.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.SystemClock
import java.io.BufferedOutputStream
import java.io.File
import java.io.OutputStream
import java.nio.ByteOrder
import java.util.concurrent.CancellationException
import kotlin.math.exp

object SubtitleAudio {
    // Decodes the first audio track into raw mono 16-bit PCM at 16 kHz.
    fun decode(
        context: Context,
        video: LocalVideo,
        output: File,
        cancelled: () -> Boolean
    ) {
        // The byte limit is the smaller of 1 GiB and the cache's free space minus a 64 MiB
        // reserve.
        val limit = minOf(
            1_073_741_824L,
            context.cacheDir.usableSpace - 67_108_864L
        )
        // 32,000 is 16,000 output samples times 2 bytes. The estimate is skipped when duration is
        // zero or negative, but a limit of 1 MiB or less always fails.
        if (limit <= 1_048_576L || video.duration > 0 &&
            video.duration * 32_000L >= limit
        ) {
            throw IllegalArgumentException("Недостаточно места для временного звука")
        }
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        var started = false
        try {
            extractor.setDataSource(video.file.absolutePath)
            val track = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)
                    ?.startsWith("audio/") == true
            } ?: throw IllegalStateException("В видео нет звуковой дорожки")
            // Selecting the track makes readSampleData return only its samples. The 16-bit request
            // may not be honoured, which is why the real encoding is read from the output format
            // below.
            val format = extractor.getTrackFormat(track).apply {
                extractor.selectTrack(track)
                setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
            }
            codec = MediaCodec.createDecoderByType(
                format.getString(MediaFormat.KEY_MIME)!!
            )
            codec.configure(format, null, null, 0)
            codec.start()
            // Set only after start succeeds, so the finally block never stops a codec that was not
            // started.
            started = true
            BufferedOutputStream(output.outputStream(), IO_BUFFER_SIZE).use {
                val sink = PcmSink(it, limit, cancelled)
                var inputDone = false
                var outputDone = false
                // These start from the input format and are replaced when the decoder reports its
                // output format.
                var encoding = AudioFormat.ENCODING_PCM_16BIT
                var sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                var stalledAt = SystemClock.elapsedRealtime()
                val bufferInfo = MediaCodec.BufferInfo()
                while (!outputDone) {
                    if (cancelled()) {
                        throw CancellationException()
                    }
                    var activity = false
                    if (!inputDone) {
                        val input = codec.dequeueInputBuffer(TIMEOUT_US)
                        if (input >= 0) {
                            codec.getInputBuffer(input)!!.run {
                                clear()
                                val size = extractor.readSampleData(this, 0)
                                // A negative size means the extractor is exhausted. An empty
                                // end-of-stream buffer is queued once, and after that no more
                                // input is fed.
                                if (size < 0) {
                                    codec.queueInputBuffer(
                                        input,
                                        0,
                                        0,
                                        0,
                                        MediaCodec.BUFFER_FLAG_END_OF_STREAM
                                    )
                                    inputDone = true
                                } else {
                                    codec.queueInputBuffer(
                                        input,
                                        0,
                                        size,
                                        extractor.sampleTime,
                                        0
                                    )
                                    extractor.advance()
                                }
                            }
                            activity = true
                        }
                    }
                    // Other negative codes, such as try-again-later, fall through without counting
                    // as activity.
                    val index = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US)
                    if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        val values = codec.outputFormat
                        sampleRate = values.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        channels = values.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        // A missing encoding key is treated as 16-bit PCM.
                        encoding = if (values.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                            values.getInteger(MediaFormat.KEY_PCM_ENCODING)
                        } else {
                            AudioFormat.ENCODING_PCM_16BIT
                        }
                        if (sampleRate !in 8_000..192_000 || channels !in 1..32) {
                            throw IllegalArgumentException("Неподдерживаемый формат звука")
                        }
                    } else if (index >= 0) {
                        // The output buffer is returned to the codec even when the sink throws.
                        try {
                            // Empty and codec-config buffers are skipped, but their end-of-stream
                            // flag is still checked below.
                            if (bufferInfo.size > 0 &&
                                bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0
                            ) {
                                // position and limit confine reading to the valid bytes the
                                // decoder reported.
                                val pcm = codec.getOutputBuffer(index)!!
                                    .order(ByteOrder.LITTLE_ENDIAN)
                                    .apply {
                                        position(bufferInfo.offset)
                                        limit(bufferInfo.offset + bufferInfo.size)
                                    }
                                // An encoding outside these five throws instead of being misread.
                                val bytesPerSample = when (encoding) {
                                    AudioFormat.ENCODING_PCM_8BIT -> 1
                                    AudioFormat.ENCODING_PCM_24BIT_PACKED -> 3
                                    AudioFormat.ENCODING_PCM_FLOAT,
                                    AudioFormat.ENCODING_PCM_32BIT -> 4
                                    AudioFormat.ENCODING_PCM_16BIT -> 2
                                    else -> throw IllegalStateException("Неподдерживаемый формат звука")
                                }
                                // Counts frames within this buffer to place each one in time. At
                                // 48 kHz, frame 480 lands 10,000 µs after the buffer's timestamp.
                                // Trailing bytes shorter than a full frame are dropped.
                                var frame = 0
                                // Downmix every frame to mono.
                                while (pcm.remaining() >= bytesPerSample * channels) {
                                    var sum = 0.0
                                    repeat(channels) {
                                        sum += when (encoding) {
                                            // 8-bit PCM is unsigned and centred on 128.
                                            AudioFormat.ENCODING_PCM_8BIT ->
                                                ((pcm.get().toInt() and 0xFF) - 128) / 128.0
                                            AudioFormat.ENCODING_PCM_24BIT_PACKED -> {
                                                val bytes = pcm.get().toInt() and 0xFF or
                                                    ((pcm.get().toInt() and 0xFF) shl 8) or
                                                    ((pcm.get().toInt() and 0xFF) shl 16)
                                                // Shift through the sign bit of the 24-bit sample.
                                                (bytes shl 8 shr 8) / 8_388_608.0
                                            }
                                            // NaN or infinite float samples count as 0.
                                            AudioFormat.ENCODING_PCM_FLOAT -> {
                                                pcm.float.toDouble()
                                                    .takeIf(Double::isFinite) ?: 0.0
                                            }
                                            // Divides by 2^31 to map signed 32-bit samples into
                                            // -1..1.
                                            AudioFormat.ENCODING_PCM_32BIT ->
                                                pcm.int / 2_147_483_648.0
                                            else -> pcm.short / 32_768.0
                                        }
                                    }
                                    // The channel sum is averaged, so a stereo pair of 1.0 and 0.0
                                    // becomes 0.5.
                                    sink.frame(
                                        sum / channels,
                                        bufferInfo.presentationTimeUs +
                                            frame * 1_000_000.0 / sampleRate,
                                        sampleRate
                                    )
                                    frame++
                                }
                            }
                            // The loop ends after processing the buffer that carries the
                            // end-of-stream flag.
                            outputDone =
                                bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                            activity = true
                        } finally {
                            codec.releaseOutputBuffer(index, false)
                        }
                    }
                    // Give up when neither input nor output has progressed for too long.
                    if (activity) {
                        stalledAt = SystemClock.elapsedRealtime()
                    } else if (SystemClock.elapsedRealtime() - stalledAt >= STALL_TIMEOUT_MS) {
                        throw IllegalArgumentException("Не удалось прочитать звуковую дорожку")
                    }
                }
                // Writes the samples up to the last timestamp and flushes what is still buffered.
                sink.finish(sampleRate)
            }
            // 3,200 bytes is 1,600 samples, which is 0.1 s at 16 kHz.
            if (output.length() < 3_200L) {
                throw IllegalArgumentException("Звуковая дорожка слишком короткая")
            }
        } finally {
            // A started codec is stopped, ignoring failures; both are always released.
            if (started) runCatching { codec?.stop() }
            codec?.release()
            extractor.release()
        }
    }

    /**
     * Each dequeue call waits at most 10 ms.
     */
    private const val TIMEOUT_US = 10_000L
    private const val IO_BUFFER_SIZE = 64 * 1024
    private const val STALL_TIMEOUT_MS = 30_000L

    // Microseconds between output samples at 16 kHz.
    private const val SAMPLE_STEP_US = 62.5

    /**
     * A 7 kHz cutoff, below the 8 kHz Nyquist limit of the 16 kHz output.
     */
    private const val LOW_PASS_ANGULAR_RATE = Math.PI * 2 * 7_000

    /**
     * Receives one mono value per input frame with its timestamp in microseconds. It filters the
     * value and emits 16-bit samples at fixed 62.5 µs steps into a 32 KiB buffer.
     */
    private class PcmSink(
        private val output: OutputStream,
        private val limit: Long,
        private val cancelled: () -> Boolean
    ) {
        private val buffer = ByteArray(32 * 1024)
        /**
         * used counts bytes pending in buffer, and written counts bytes already flushed. Their sum
         * is checked against limit.
         */
        private var used = 0
        private var written = 0L
        /**
         * Zero forces the coefficient to be computed on the first frame and again whenever the
         * rate changes.
         */
        private var filteredRate = 0
        private var coefficient = 1.0
        private var low1 = 0.0
        private var low2 = 0.0
        private var previousTime: Double? = null
        private var previousSample = 0.0
        /**
         * Output time in microseconds of the next sample to emit. It always advances by
         * SAMPLE_STEP_US.
         */
        private var nextSampleTime = 0.0

        fun frame(mono: Double, timeUs: Double, sampleRate: Int) {
            if (filteredRate != sampleRate) {
                filteredRate = sampleRate
                // At 48 kHz the coefficient is 1 - exp(-2π·7000/48000) ≈ 1 - 0.400 ≈ 0.60.
                coefficient = if (sampleRate > 2 * 8_000) {
                    1 - exp(-LOW_PASS_ANGULAR_RATE / sampleRate)
                } else {
                    // No filtering at or below the 16 kHz output rate.
                    1.0
                }
            }
            // Two cascaded one-pole low-pass filters before resampling.
            low1 += coefficient * (mono - low1)
            low2 += coefficient * (low1 - low2)
            val previous = previousTime
            // On the first frame, output times before its timestamp become silence. A first
            // timestamp of 1,000 µs emits 16 zeros, for times 0 through 937.5.
            if (previous == null) {
                while (nextSampleTime < timeUs) {
                    emit(0.0)
                    nextSampleTime += SAMPLE_STEP_US
                }
                previousTime = timeUs
                previousSample = low2
                return
            }
            // Resample by interpolating between decoder timestamps; gaps become silence.
            if (timeUs <= previous) return
            // A jump longer than 2.5 input frame periods counts as a gap; at 48 kHz that is about
            // 52 µs.
            val hasGap = timeUs - previous > 2_500_000.0 / sampleRate
            while (nextSampleTime <= timeUs) {
                // Output times below zero are skipped but still advance the clock.
                if (nextSampleTime >= 0) {
                    // Linear interpolation: a sample one quarter of the way from previous to
                    // timeUs gets previousSample plus a quarter of the change.
                    val sample = if (!hasGap && nextSampleTime >= previous) {
                        val position = ((nextSampleTime - previous) /
                            (timeUs - previous)).coerceIn(0.0, 1.0)
                        previousSample + (low2 - previousSample) * position
                    } else {
                        0.0
                    }
                    emit(sample)
                }
                nextSampleTime += SAMPLE_STEP_US
            }
            previousTime = timeUs
            previousSample = low2
        }

        private fun emit(sample: Double) {
            // Never write past the space reserved for the audio.
            if (written + used + 2 > limit) {
                throw IllegalArgumentException(
                    "Недостаточно места для временного звука"
                )
            }
            // Clamp to the 16-bit range and write little-endian.
            var value = (sample.coerceIn(-1.0, 1.0) * Short.MAX_VALUE).toInt()
            buffer[used++] = value.toByte()
            buffer[used++] = (value shr 8).toByte()
            // A full buffer is flushed at once, so used never exceeds its size.
            if (used == buffer.size) flush()
        }

        private fun flush() {
            // Cancellation is also checked here, so a long write sequence stops between chunks.
            if (cancelled()) {
                throw CancellationException()
            }
            output.write(buffer, 0, used)
            written += used
            used = 0
        }

        fun finish(sampleRate: Int) {
            // Adds one more frame, one input period after the last timestamp and carrying the last
            // filtered value, so output times up to the final input time are written. With no
            // frames received, only the flush runs.
            previousTime?.let { finalTime ->
                frame(
                    previousSample,
                    finalTime + 1_000_000.0 / sampleRate,
                    sampleRate
                )
            }
            flush()
        }
    }
}
