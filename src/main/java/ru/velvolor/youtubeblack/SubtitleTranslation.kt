/*
 * Translates caption cue text into Russian on the device with ML Kit and returns copies of the
 * cues carrying the translated, HTML-escaped text. translate first settles the source language,
 * identifying it from a sample of cue text when the caller passes "auto". It then downloads the
 * model if needed and translates cue by cue, caching results per distinct plain text and reporting
 * progress through status. plainText strips markup before identification and translation, and
 * awaitLocal turns Tasks into suspensions. Both ML Kit clients are closed in finally blocks.
 */
package ru.velvolor.youtubeblack

import android.text.Html
import com.google.android.gms.tasks.Task
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.nl.languageid.LanguageIdentification
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.TranslatorOptions
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

object SubtitleTranslation {
    suspend fun translate(
        cues: List<CaptionCue>,
        language: String,
        keepRussian: Boolean = false,
        status: (String, Int?) -> Unit
    ): List<CaptionCue> {
        val source = if (language == "auto") {
            status("Определение языка…", null)
            val id = LanguageIdentification.getClient()
            try {
                // The sample joins the plain text of at most the first 80 cues and is capped at
                // 8,000 characters, so identification always gets a bounded input.
                val sample = cues.asSequence()
                    .map { plainText(it.text) }
                    .take(80)
                    .joinToString(" ")
                    .take(8_000)
                TranslateLanguage.fromLanguageTag(id.identifyLanguage(sample).awaitLocal())
                    ?: error("Не удалось определить язык. Выберите его вручную")
            } finally {
                id.close()
            }
        } else {
            TranslateLanguage.fromLanguageTag(language) ?: error("Этот язык не поддерживается")
        }
        // With keepRussian the original cues come back untouched; without it a Russian source is
        // treated as an error.
        if (source == "ru" && keepRussian) return cues
        if (source == "ru") error("Субтитры уже на русском языке")
        val options = TranslatorOptions.Builder()
            .setSourceLanguage(source)
            .setTargetLanguage(TranslateLanguage.RUSSIAN)
            .build()
        val translator = Translation.getClient(options)
        return try {
            status("Подготовка языковых моделей…", null)
            // The model download may take up to 15 minutes; past that, withTimeout throws and the
            // translator is still closed by finally.
            withTimeout(900_000L) {
                translator.downloadModelIfNeeded(DownloadConditions.Builder().build()).awaitLocal()
            }
            val cache = HashMap<String, String>()
            cues.mapIndexed { index, cue ->
                currentCoroutineContext().ensureActive()
                val text = plainText(cue.text)
                // Repeated lines reuse the cached result, so the 60-second timeout and the blank
                // check apply only to a text's first occurrence.
                val ru = cache[text] ?: withTimeout(60_000L) {
                    translator.translate(text).awaitLocal()
                }.also { require(it.isNotBlank()) { "Перевод вернул пустой текст" }; cache[text] = it }
                // Progress is an integer percentage, for example index 4 of 10 cues gives 5 * 100
                // / 10 = 50.
                status("Перевод на русский…", (index + 1) * 100 / cues.size)
                // The translated plain text is escaped again before it goes back into the cue
                cue.copy(text = ru.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
            }
        } finally {
            translator.close()
        }
    }

    /**
     * Newlines become <br> before parsing, so line breaks are kept as the parser decodes entities
     * and drops tags.
     */
    private fun plainText(value: String) = Html.fromHtml(
        value.replace("\n", "<br>"), 0
    ).toString().trim()

    /**
     * The listeners resume only while the continuation is still active, and a cancelled Task
     * cancels the waiting coroutine.
     */
    suspend fun <T> Task<T>.awaitLocal(): T = suspendCancellableCoroutine { cont ->
        addOnSuccessListener { if (cont.isActive) cont.resume(it) }
        addOnFailureListener { if (cont.isActive) cont.resumeWithException(it) }
        addOnCanceledListener { cont.cancel() }
    }
}
