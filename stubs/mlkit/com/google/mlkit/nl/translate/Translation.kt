// Stand-in for ML Kit on-device translation (com.google.mlkit.nl.translate), written from the
// app's callers. Language codes are handled for real; the translation models come from Google's
// servers, which this stand-in has no way to reach, so the model download fails plainly and so
// does a translation.
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.mlkit.common.model.DownloadConditions
import java.util.Locale

object TranslateLanguage {
    const val RUSSIAN = "ru"

    private val languages = listOf(
        "af", "ar", "be", "bg", "bn", "ca", "cs", "cy", "da", "de", "el", "en", "eo", "es", "et",
        "fa", "fi", "fr", "ga", "gl", "gu", "he", "hi", "hr", "ht", "hu", "id", "is", "it", "ja",
        "ka", "kn", "ko", "lt", "lv", "mk", "mr", "ms", "mt", "nl", "no", "pl", "pt", "ro", "ru",
        "sk", "sl", "sq", "sv", "sw", "ta", "te", "th", "tl", "tr", "uk", "ur", "vi", "zh",
    )

    fun getAllLanguages(): List<String> = languages

    /** The supported code for a BCP-47 tag ("en-US" gives "en"), or null when not supported. */
    fun fromLanguageTag(languageTag: String): String? {
        val language = Locale.forLanguageTag(languageTag).language
        // Locale keeps the old codes for Hebrew and Indonesian.
        val code = when (language) { "iw" -> "he"; "in" -> "id"; "nb", "nn" -> "no"; else -> language }
        return code.takeIf { it in languages }
    }
}

class TranslatorOptions private constructor(val sourceLanguage: String, val targetLanguage: String) {
    class Builder {
        private var source = ""
        private var target = ""
        fun setSourceLanguage(language: String) = apply { source = language }
        fun setTargetLanguage(language: String) = apply { target = language }
        fun build(): TranslatorOptions {
            require(TranslateLanguage.fromLanguageTag(source) == source) { "Unsupported source language: $source" }
            require(TranslateLanguage.fromLanguageTag(target) == target) { "Unsupported target language: $target" }
            return TranslatorOptions(source, target)
        }
    }
}

object Translation {
    fun getClient(options: TranslatorOptions): Translator = Translator(options)
}

class Translator internal constructor(private val options: TranslatorOptions) : AutoCloseable {
    private fun unavailable() = IllegalStateException(
        "Модель перевода ${options.sourceLanguage}→${options.targetLanguage} недоступна: нет связи с сервером моделей"
    )

    fun downloadModelIfNeeded(conditions: DownloadConditions): Task<Void?> = Task.failed(unavailable())

    fun translate(text: String): Task<String> = Task.failed(unavailable())

    override fun close() {}
}
