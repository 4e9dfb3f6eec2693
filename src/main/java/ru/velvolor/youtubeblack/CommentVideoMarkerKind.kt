package ru.velvolor.youtubeblack

internal enum class CommentVideoMarkerKind { Voice, Text }
