/*
 * Copies guest text notes, then guest voice notes, into the account stores, then clears
 * device-only mode and requests voice and text sync. It reports storage limits or other failures
 * as a user-facing message in localError.
 */
package ru.velvolor.youtubeblack

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.importGuestData(
    captured: CloudCredentials,
    accountStore: PrivateNotesStore,
    target: PrivateNotesImport,
    accountVoiceStore: VoiceNotesStore,
    guestVoiceStore: VoiceNotesStore,
    deviceOnly: MutableState<Boolean>,
    localError: MutableState<String?>
) {
    try {
        if (!CloudLibrary.matches(captured)) return
        accountStore.importGuest(target.text)
        // The check repeats after each step so that, if the credentials change midway, the
        // remaining writes and sync requests are skipped.
        if (!CloudLibrary.matches(captured)) return
        accountVoiceStore.importGuest(guestVoiceStore, target.voice)
        if (!CloudLibrary.matches(captured)) return
        deviceOnly.value = false
        VoiceNotes.requestSync(accountVoiceStore, captured)
        PrivateNotes.synchronize(accountStore, captured)
    } catch (e: CancellationException) {
        throw e
    } catch (_: PrivateNotesStorageLimitException) {
        localError.value = "Достигнут лимит комментариев на устройстве"
    } catch (_: VoiceNotesStorageLimitException) {
        localError.value = "Достигнут лимит комментариев на устройстве"
    } catch (_: Exception) {
        localError.value = "Не удалось сохранить в аккаунт"
    }
}
