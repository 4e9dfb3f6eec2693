/*
 * Holds three display strings: server status, sharing status and version.
 */
package ru.velvolor.youtubeblack

data class SettingsSummary(
    val serverStatus: String,
    val sharingStatus: String,
    val version: String
)
