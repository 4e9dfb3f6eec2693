// Stand-in for ML Kit language identification (com.google.mlkit.nl.languageid), written from the
// app's callers. It has no on-device model, so every text is answered "und" (undetermined), as
// ML Kit answers when it cannot tell the language.
package com.google.mlkit.nl.languageid

import com.google.android.gms.tasks.Task

object LanguageIdentification {
    fun getClient(): LanguageIdentifier = LanguageIdentifier()
}

class LanguageIdentifier internal constructor() : AutoCloseable {
    fun identifyLanguage(text: String): Task<String> = Task.succeeded(UNDETERMINED_LANGUAGE_TAG)

    override fun close() {}

    companion object {
        const val UNDETERMINED_LANGUAGE_TAG = "und"
    }
}
