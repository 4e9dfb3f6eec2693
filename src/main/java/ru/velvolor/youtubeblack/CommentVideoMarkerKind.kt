/*
 * Tells voice clip markers from text comment markers.
 */
package ru.velvolor.youtubeblack

enum class CommentVideoMarkerKind { Voice, Text }
