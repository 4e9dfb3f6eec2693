/*
 * Holds one installed app's display name, numeric version and package name.
 */
package ru.velvolor.youtubeblack

data class InstalledApp(
    val name: String,
    val version: Long,
    val packageName: String
)
