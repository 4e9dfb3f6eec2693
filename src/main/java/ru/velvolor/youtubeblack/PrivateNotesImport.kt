/*
 * Groups text and voice notes with the credentials they belong to.
 */
package ru.velvolor.youtubeblack

internal data class PrivateNotesImport(
    val auth: CloudCredentials,
    val text: List<PrivateNote>,
    val voice: List<VoiceNote>
)
