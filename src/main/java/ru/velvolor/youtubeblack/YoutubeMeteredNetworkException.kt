/*
 * A subtype of IllegalStateException with no message or cause, so callers can tell it apart only
 * by its type.
 */
package ru.velvolor.youtubeblack

class YoutubeMeteredNetworkException : IllegalStateException()
