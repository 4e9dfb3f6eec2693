/*
 * Signals an expired YouTube session with a fixed user-facing message and an optional cause.
 */
package ru.velvolor.youtubeblack

class YoutubeLoginRequiredException(cause: Throwable? = null) :
    Exception("Сессия YouTube истекла. Войдите снова.", cause)
