/*
 * Loads the whisper_jni native library on first use and exposes native transcription, cancel and
 * reset calls with a progress callback.
 */
package ru.velvolor.youtubeblack

object WhisperNative {
    init { System.loadLibrary("whisper_jni") }

    external fun transcribe(
        model: String,
        pcm: String,
        language: String,
        threads: Int,
        progress: Progress
    ): ByteArray

    external fun cancel()

    external fun reset()

    interface Progress {
        fun onProgress(percent: Int)
    }
}
