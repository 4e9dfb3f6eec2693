package ru.velvolor.youtubeblack

import java.io.IOException

/** Server API error with its status code. */
internal class ServerApiException(val status: Int, message: String) : IOException(message)
