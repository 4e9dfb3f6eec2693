/*
 * Holds a text or voice note; key and createdAt prefer the text one.
 */
package ru.velvolor.youtubeblack

internal data class PrivateComment(
    val text: PrivateNote? = null,
    val voice: VoiceNote? = null
) {
    val key: String get() = text?.let { "text:${it.id}" } ?: "voice:${voice!!.id}"
    val createdAt: Long get() = text?.createdAt ?: voice!!.createdAt
}
