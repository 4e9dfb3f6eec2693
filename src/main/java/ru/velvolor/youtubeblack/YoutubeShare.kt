package ru.velvolor.youtubeblack

/**
 * Private, so it is visible only within this file.
 */
private class YoutubeShare(val url: String)
