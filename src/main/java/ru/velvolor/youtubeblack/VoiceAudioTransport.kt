/*
 * Suspending download into a local file that may throw VoiceNotesAuthRequired.
 */
package ru.velvolor.youtubeblack

import java.io.File

internal interface VoiceAudioTransport {
    @Throws(VoiceNotesAuthRequired::class)
    suspend fun download(path: String, destination: File): Int
}
