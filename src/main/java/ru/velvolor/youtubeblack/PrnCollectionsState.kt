/*
 * Holds the owner, the last parsed snapshot, load and mutation flags, and an error that is empty
 * by default; toString leaves out the owner, snapshot and error.
 */
package ru.velvolor.youtubeblack

data class PrnCollectionsState(
    val owner: String? = null,
    val snapshot: PrnCollectionsSnapshot = PrnCollectionsSnapshot(),
    val loaded: Boolean = false,
    val loading: Boolean = false,
    val mutating: Boolean = false,
    val error: String = "",
) {
    override fun toString(): String =
        "PrnCollectionsState(loaded=$loaded, loading=$loading, mutating=$mutating)"
}
