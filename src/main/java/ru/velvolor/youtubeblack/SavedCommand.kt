/*
 * Holds a named command template under a string identifier.
 */
package ru.velvolor.youtubeblack

data class SavedCommand(
    val id: String,
    val name: String,
    val template: String
)
