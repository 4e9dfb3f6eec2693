/*
 * Raised when the on-device note limit is reached, and reported separately by sync.
 */
package ru.velvolor.youtubeblack

import java.io.IOException

class PrivateNotesStorageLimitException : IOException()
