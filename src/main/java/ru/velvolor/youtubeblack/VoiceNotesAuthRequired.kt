/*
 * Signals that server credentials are missing or rejected (HTTP 401).
 */
package ru.velvolor.youtubeblack

import java.io.IOException

internal class VoiceNotesAuthRequired : IOException()
