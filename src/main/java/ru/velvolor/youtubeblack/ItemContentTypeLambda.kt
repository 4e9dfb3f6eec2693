/*
 * Turns a list position into the content type that contentType gives for the item at that
 * position.
 */
package ru.velvolor.youtubeblack

class ItemContentTypeLambda(@JvmField val contentType: (Any?) -> Any?, @JvmField val items: List<Any?>) : (Any?) -> Any? {
    /**
     * Any Number is accepted; a non-number throws ClassCastException.
     */
    override fun invoke(p1: Any?): Any? = invoke((p1 as Number).toInt())

    fun invoke(index: Int): Any? =
        contentType(items[index])
}
