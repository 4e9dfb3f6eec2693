/*
 * Timeout thrown by a YouTube sign-in check, with a fixed message.
 */
package ru.velvolor.youtubeblack

import java.net.SocketTimeoutException

class YoutubeLoginCheckTimeoutException :
    SocketTimeoutException("YouTube sign-in check timed out")
