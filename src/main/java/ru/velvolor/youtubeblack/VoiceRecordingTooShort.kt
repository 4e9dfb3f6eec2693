/*
 * IOException with no message, thrown by VoiceRecorder.finish below 700 ms.
 */
package ru.velvolor.youtubeblack

import java.io.IOException

class VoiceRecordingTooShort : IOException()
