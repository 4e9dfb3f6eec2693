/*
 * An IOException subtype with no message, told apart from other I/O failures by its type.
 */
package ru.velvolor.youtubeblack

import java.io.IOException

class VoiceNotesStorageLimitException : IOException()
