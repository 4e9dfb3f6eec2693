/*
 * Holds a playlist's title and the ordered video links found in it.
 */
package ru.velvolor.youtubeblack

data class YoutubePlaylist(val title: String, val links: List<String>)
