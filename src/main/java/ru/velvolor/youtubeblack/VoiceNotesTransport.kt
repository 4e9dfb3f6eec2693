/*
 * Suspend call sending a method, a path and an optional note and audio file, returning an Int and
 * a JSONObject.
 */
package ru.velvolor.youtubeblack

import java.io.File
import org.json.JSONObject

interface VoiceNotesTransport {
  suspend fun request(method: String, path: String, note: VoiceNote?, audio: File?): Pair<Int, JSONObject>
}
