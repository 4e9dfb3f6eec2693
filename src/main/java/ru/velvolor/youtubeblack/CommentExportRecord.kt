/*
 * Describes one exported comment video with its media metadata, upload state and remote
 * identifiers, and filters records by context and notes owner.
 */
package ru.velvolor.youtubeblack

data class CommentExportRecord(
    val id: String,
    val title: String,
    val contextOwner: String,
    val notesOwner: String,
    val durationMs: Long = 0L,
    val size: Long = 0L,
    val error: String = "",
    val width: Int = 0,
    val height: Int = 0,
    val timeline: List<CommentVideoTimelineSpan> = emptyList(),
    val uploadPending: Boolean = false,
    val remoteId: Long = 0L,
    val serverUrl: String = "",
    val isPrn: Boolean = false,
    val sourceUrl: String = "",
    val sourceId: String = "",
    val parentRemoteId: Long = 0L
) {
    /**
     * A record matches only its exact context; guest-owned notes match any account, even null, and
     * others match only an equal owner.
     */
    fun matches(context: String, accountNotesOwner: String?) = contextOwner == context &&
        (notesOwner == PrivateNotesOwner.Guest.key || notesOwner == accountNotesOwner)

    override fun toString() = "CommentExportRecord(id=$id, ready=${size > 0})"
}
