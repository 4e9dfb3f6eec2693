/*
 * Signals a 401 from the notes server so sync can ask the user to sign in.
 */
package ru.velvolor.youtubeblack

import java.io.IOException

internal class PrivateNotesAuthRequired : IOException()
