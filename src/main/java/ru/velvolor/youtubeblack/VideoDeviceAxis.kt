/*
 * The two device axes that rotation handling tells apart.
 */
package ru.velvolor.youtubeblack

internal enum class VideoDeviceAxis { Portrait, Landscape }
