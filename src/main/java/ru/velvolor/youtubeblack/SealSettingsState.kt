/*
 * Keeps stored download preferences as observable Compose state; each change is written to storage
 * first, then the state is read back from it.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class SealSettingsState(private val context: Context) {
    var value by mutableStateOf(SealDownloadSettings.read(context))
        private set

    fun change(transform: (SealPreferences) -> SealPreferences) {
        // The transform gets a fresh read from storage, not the cached value.
        SealDownloadSettings.write(context, transform(SealDownloadSettings.read(context)))
        // Re-reading makes value show what storage now holds.
        value = SealDownloadSettings.read(context)
    }
}
