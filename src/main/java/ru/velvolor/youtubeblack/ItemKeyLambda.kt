/*
 * Turns a list position into the key computed for the item at that index.
 */
package ru.velvolor.youtubeblack

class ItemKeyLambda(@JvmField val key: (Any?) -> Any?, @JvmField val items: List<Any?>) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = invoke((p1 as Number).toInt())

    fun invoke(index: Int): Any? = key(items[index])
}
