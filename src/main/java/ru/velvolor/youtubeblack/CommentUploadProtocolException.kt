/*
 * Reports an unusable server response as an IOException with a fixed message.
 */
package ru.velvolor.youtubeblack

import java.io.IOException

internal class CommentUploadProtocolException : IOException("Некорректный ответ сервера")
