/*
 * Enumerates the stop reasons an export run can report, None included.
 */
package ru.velvolor.youtubeblack

internal enum class CommentExportStop {
    None,
    User,
    Identity,
    Interrupted,
    Timeout,
    Access
}
