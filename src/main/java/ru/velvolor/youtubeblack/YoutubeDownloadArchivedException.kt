/*
 * IllegalStateException subtype carrying no message or cause.
 */
package ru.velvolor.youtubeblack

class YoutubeDownloadArchivedException : IllegalStateException()
