/*
 * A no-argument callback that shares one library entry through shareEntry. It passes on the UI
 * states, coroutine scope and owner captured when it was built.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/**
 * Here owner may be null, and commentExport is typed as a read-only State. Every other state field
 * is a MutableState that shareEntry can write.
 */
internal class ShareLibraryEntry(
    private val entry: LibraryEntry,
    private val prn: Boolean,
    private val feedback: UiHaptics,
    private val context: Context,
    private val sharing: MutableState<Boolean>,
    private val selectedId: MutableState<String?>,
    private val remotePlaying: MutableState<ServerVideo?>,
    private val commentExport: State<CommentVideoExportState>,
    private val validation: MutableState<String>,
    private val libraryScope: CoroutineScope,
    private val owner: String?,
    private val shareTarget: MutableState<LibraryEntry?>,
) : () -> Unit {
    override fun invoke() {
        // Everything is forwarded to shareEntry with false as the last argument, in the order of its
        // parameters.
        shareEntry(prn, feedback, context, sharing, selectedId, remotePlaying,
                        commentExport, validation, libraryScope, owner, shareTarget, entry, false)
    }
}
