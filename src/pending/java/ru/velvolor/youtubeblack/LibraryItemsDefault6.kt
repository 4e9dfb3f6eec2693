package ru.velvolor.youtubeblack

/**
 * Returns null for every item; the item itself is never read.
 */
object LibraryItemsDefault6 : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?) = null
}
