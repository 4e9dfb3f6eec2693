package ru.velvolor.youtubeblack

/**
 * Private, so it is visible only within this file.
 */
internal class YoutubeShare(val url: String)
