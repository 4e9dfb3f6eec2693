/*
 * Signals missing Pro access; being an IOException, it reaches callers through ordinary I/O error
 * handling.
 */
package ru.velvolor.youtubeblack

import java.io.IOException

class PrnAccessRequiredException(message: String = "Для этого раздела нужен Pro") : IOException(message)
