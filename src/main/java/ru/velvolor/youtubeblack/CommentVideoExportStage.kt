/*
 * Names the four stages an export can report, from Preparing to Failed.
 */
package ru.velvolor.youtubeblack

enum class CommentVideoExportStage {

    Preparing,

    Rendering,

    Ready,

    Failed

}
