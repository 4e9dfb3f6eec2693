package ru.velvolor.youtubeblack

/**
 * Key for grid index i is key(items[i]); i must be within items.
 */
class LibraryItemsDefault12(
    private val key: Function1<Any, Any>,
    private val items: List<Any>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
