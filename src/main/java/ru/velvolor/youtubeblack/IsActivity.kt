/*
 * Predicate that is true only when its argument is an Activity.
 */
package ru.velvolor.youtubeblack

import android.app.Activity

object IsActivity : (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean {
        return value is Activity
    }

}
