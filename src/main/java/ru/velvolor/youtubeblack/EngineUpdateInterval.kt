/*
 * Update intervals as millisecond counts; OFF is 0 and MONTH is 30 days.
 */
package ru.velvolor.youtubeblack

enum class EngineUpdateInterval(val millis: Long) { OFF(0), DAY(24L * 60 * 60 * 1000), WEEK(7L * 24 * 60 * 60 * 1000), MONTH(30L * 24 * 60 * 60 * 1000) }
