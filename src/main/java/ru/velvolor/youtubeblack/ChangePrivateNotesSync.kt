/*
 * Passes the nullable credentials, owner and both note stores unchanged to synchronize within the
 * caller's coroutine scope.
 */
package ru.velvolor.youtubeblack

import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.changePrivateNotesSync(
    auth: CloudCredentials?,
    owner: PrivateNotesOwner,
    store: PrivateNotesStore,
    voiceStore: VoiceNotesStore
) { synchronize(auth, owner, store, voiceStore) }
