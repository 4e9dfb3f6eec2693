/*
 * Keeps a flag in private shared preferences that turns on once the PIN matches a fixed constant.
 * It also bumps a counter flow so collectors know to re-read visible.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

private const val PREFERENCES = "private-navigation"
private const val PRESENCE = "revealed"
private const val SECRET = "197354607"

object PrnPresentation {
    private val revision = MutableStateFlow(0L)
    val changes: StateFlow<Long> = revision.asStateFlow()

    fun visible(context: Context): Boolean =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getBoolean(PRESENCE, false)

    fun unlock(context: Context, pin: String): Boolean {
        if (pin != SECRET) return false
        context
            .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(PRESENCE, true)
            .apply()
        // apply updates the in-memory preferences at once, so a collector woken by this increment
        // already reads true from visible.
        revision.value += 1
        return true
    }
}
