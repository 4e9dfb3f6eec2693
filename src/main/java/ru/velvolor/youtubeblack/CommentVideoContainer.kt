/*
 * Lists the two container formats a commented video can use.
 */
package ru.velvolor.youtubeblack

enum class CommentVideoContainer { MOV, MATROSKA }
