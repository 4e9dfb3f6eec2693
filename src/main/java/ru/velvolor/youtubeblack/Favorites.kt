/*
 * Holds the favorite keys as an observable set persisted under items in the private favorites
 * SharedPreferences. init must run before toggle, which relies on the stored application context.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object Favorites {
    private lateinit var context: Context
    private val values = MutableStateFlow<Set<String>>(emptySet())
    val entries: StateFlow<Set<String>> = values.asStateFlow()

    fun init(context: Context) {
        this.context = context.applicationContext
        values.value = context
            .getSharedPreferences("favorites", Context.MODE_PRIVATE)
            .getStringSet("items", emptySet())!!
            .toSet()
    }

    @Synchronized
    fun toggle(key: String) {
        // add fails for a key already present, which is then removed instead, so toggling a on {a,
        // b} gives {b}.
        val next = values.value.toMutableSet().also {
            if (!it.add(key)) it.remove(key)
        }
        // apply writes in the background, while the flow below updates at once.
        context.getSharedPreferences("favorites", Context.MODE_PRIVATE)
            .edit()
            .putStringSet("items", next)
            .apply()
        values.value = next.toSet()
    }
}
