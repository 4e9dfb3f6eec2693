package ru.velvolor.youtubeblack

import android.content.Context
import android.text.format.Formatter
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun removeSelected(kind: String, context: Context): String =
    withContext(Dispatchers.IO){
        // Any other kind removes the speech model.
        if(kind=="offline") {
            val count=StorageManager.removeOfflineCopies(context)
            "Удалено копий: $count"
        }else{
            // A failed removal throws IllegalStateException with this message instead of returning
            // a label.
            check(StorageManager.removeSpeechModel(context)){ "Не удалось удалить модель" }
            "Модель удалена"
        }
    }

private suspend fun freedSpaceLabel(context: Context):String {
    val freed=withContext(Dispatchers.IO){ StorageManager.clearCache(context) }
    return "Освобождено "+Formatter.formatShortFileSize(context, freed)
}

private suspend fun applyCacheLimit(
    context: Context,
    megabytes: Int,
    snapshot: MutableState<StorageSnapshot>
) {
    withContext(Dispatchers.IO){ ThumbnailCache.setLimit(context, megabytes) }
    // Refreshes only after the limit is applied, so the snapshot shows its effect.
    refresh(context, snapshot)
}
