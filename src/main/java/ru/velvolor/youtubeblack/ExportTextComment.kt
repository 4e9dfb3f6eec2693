/*
 * Holds one exported comment; its position may be null.
 */
package ru.velvolor.youtubeblack

data class ExportTextComment(
    val id: String,
    val positionMs: Long?,
    val createdAt: Long,
    val text: String
) {
    /**
     * Prints only the id and replaces the text with a placeholder.
     */
    override fun toString(): String = "ExportTextComment(id=$id, text=<private>)"
}
