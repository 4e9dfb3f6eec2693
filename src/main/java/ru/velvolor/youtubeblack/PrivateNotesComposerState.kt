/*
 * Holds three observable draft fields: the text, an optional editing id and an optional position.
 */
package ru.velvolor.youtubeblack

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

class PrivateNotesComposerState(
    val text: MutableState<String> = mutableStateOf(""),
    val editingId: MutableState<String?> = mutableStateOf(null),
    val position: MutableState<Long?> = mutableStateOf(null)
)
