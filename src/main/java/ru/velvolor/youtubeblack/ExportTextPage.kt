package ru.velvolor.youtubeblack

/**
 * Один кусочек экспортируемого текста.
 *
 * @param page номер куска (из [pages]).
 */
data class ExportTextPage(
    val id: String,
    val positionMs: Long,
    val createdAt: Long,
    val page: Int,
    val pages: Int,
    val text: String,
    val durationMs: Long
) {
    /**
     * Masks text in logs; shows only id and page, not pages or timing.
     */
    override fun toString(): String = "ExportTextPage(id=$id, page=$page, text=<private>)"
}
