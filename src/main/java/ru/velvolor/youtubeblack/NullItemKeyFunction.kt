/*
 * A single shared function that returns null for every argument.
 */
package ru.velvolor.youtubeblack

object NullItemKeyFunction : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
