/*
 * Forwards a retry tap to privateNotesPanelRetry, along with the haptics, coroutine scope, both
 * note stores, error state, owner and credentials. The owner and credentials may be null.
 */
package ru.velvolor.youtubeblack

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class PrivateNotesRetryAction(
    private val feedback: UiHaptics,
    private val scope: CoroutineScope,
    private val store: PrivateNotesStore,
    private val voiceStore: VoiceNotesStore,
    private val localError: MutableState<String?>,
    private val auth: CloudCredentials?,
    private val owner: PrivateNotesOwner?,
) : () -> Unit {
    override fun invoke() =
        privateNotesPanelRetry(
            feedback,
            scope,
            store,
            voiceStore,
            localError,
            auth,
            owner,
        )
}
