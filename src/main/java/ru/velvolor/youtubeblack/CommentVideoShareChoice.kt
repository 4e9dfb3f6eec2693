/*
 * Sharing options: by default voice and text are included, not device-only.
 */
package ru.velvolor.youtubeblack

data class CommentVideoShareChoice(
    val deviceOnly: Boolean = false,
    val includeVoice: Boolean = true,
    val includeText: Boolean = true,
    val trim: CommentVideoTrim = CommentVideoTrim()
)
