package ru.velvolor.youtubeblack

/**
 * A YouTube link shared into the app, handed from MainActivity to the screens.
 */
class YoutubeShare(val url: String)
