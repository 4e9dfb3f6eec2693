/*
 * Removes a partly written document, then shows a message asking the user to retry.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun deleteInterruptedSave(context: Context, uri: Uri) {
    // NonCancellable lets the deletion finish even from a cancelled coroutine, and any failure is
    // ignored.
    withContext(NonCancellable + Dispatchers.IO) {
        runCatching { DocumentsContract.deleteDocument(context.contentResolver, uri) }
    }
    message(context, "Сохранение прервано. Попробуйте ещё раз")
}
