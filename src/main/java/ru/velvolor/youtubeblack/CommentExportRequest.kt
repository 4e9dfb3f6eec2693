/*
 * Pairs a video snapshot with the chosen share option for one export.
 */
package ru.velvolor.youtubeblack

internal class CommentExportRequest(
    val snapshot: CommentVideoSnapshot,
    val choice: CommentVideoShareChoice
)
