/*
 * Presents an optional local video and an optional server video as one library row, reading each
 * field from the local copy first.
 */
package ru.velvolor.youtubeblack

data class LibraryEntry(val local: LocalVideo?, val remote: ServerVideo?) {
    /**
     * Without a local copy the remote must be non-null; for example, owner 7 and id 42 give
     * cloud_7_42.
     */
    val key: String get() = local?.id ?: "cloud_${remote!!.owner}_${remote.id}"
    val favoriteKey: String get() = local?.id ?: remote!!.offlineId
    val title: String get() = local?.title ?: remote!!.title
    val author: String get() = local?.author ?: remote!!.author
    val added: Long get() = local?.added ?: remote!!.added
    val isCommented: Boolean get() = local?.isCommented == true || remote?.isCommented == true
    /**
     * A commented entry always counts as derived.
     */
    val isDerived: Boolean get() = local?.isDerived == true || remote?.derivedId != null || isCommented

    // 1: local copy, 2: server copy, 3: commented; anything else matches all
    fun matchesLocation(location: Int): Boolean {
        return when (location) {
            1 -> local != null
            2 -> remote != null
            3 -> isCommented
            else -> true
        }
    }
}
