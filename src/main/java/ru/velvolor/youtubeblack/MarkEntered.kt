/*
 * Sets a Compose boolean state to true from a suspending context.
 */
package ru.velvolor.youtubeblack

import androidx.compose.runtime.MutableState

private suspend fun markEntered(entered: MutableState<Boolean>) {
    entered.value = true
}
