package ru.velvolor.youtubeblack

import java.util.UUID

fun knownAudioKey(value: String): String =
    if (value.length <= 128 && (value.isEmpty() || value.matches(Regex("""[A-Za-z0-9_-]{0,96}:(original|description|main)"""))))
        value
    else ""

fun commentVideoDerivedId(value: String): String? {
    if (!value.startsWith("urn:youtubeblack:derived:")) return null
    val candidate = value.removePrefix("urn:youtubeblack:derived:")
    return candidate.takeIf {
        // Round-trip equality rejects UUID forms that are not canonical lowercase.
        runCatching { UUID.fromString(it).toString() == it }.getOrDefault(false)
    }
}
