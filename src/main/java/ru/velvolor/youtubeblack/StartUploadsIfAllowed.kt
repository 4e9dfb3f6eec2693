/*
 * Starts comment video uploads, first requiring access when the state's isPrn flag is set. Any
 * failure shows a short toast.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.State
import java.util.concurrent.CancellationException

internal suspend fun startUploadsIfAllowed(
    context: Context,
    state: State<CommentVideoExportState>
) {
    try {
        if (state.value.isPrn) PrnAccess.requireAccess()
        CommentVideoUploads.start(context)
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        Toast.makeText(context, "Для этого раздела нужен Pro", Toast.LENGTH_SHORT).show()
    }
}
