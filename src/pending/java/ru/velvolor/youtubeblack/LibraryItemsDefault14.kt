package ru.velvolor.youtubeblack

/**
 * Content type for index i is contentType(items[i]) and may be null.
 */
class LibraryItemsDefault14(
    private val contentType: Function1<Any, Any?>,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
